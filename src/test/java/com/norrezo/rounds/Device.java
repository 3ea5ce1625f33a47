/*
 * Plays Android's part for the app tests. It runs the services the app asked to start, it fakes a
 * Wi-Fi network with a chosen gateway and address, and it finds and lists on-screen text the way a
 * user would see it. runServices keeps each service's controller between calls, so a service that
 * is already running gets a new start command instead of a second onCreate.
 */
package com.norrezo.rounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The phone's part, as Android plays it: running started services, the network, touch. */
final class Device {
  /**
   * Controllers are keyed by class name. An entry lives from a service's first start until it
   * stops itself.
   */
  private final Map<String, ServiceController<? extends Service>> services =
      new HashMap<String, ServiceController<? extends Service>>();
  /**
   * One counter serves every service, so start ids rise across all of them.
   */
  private int startId;

  /** Starts each service the app asked for (onCreate once, then onStartCommand), and stops it when asked. */
  List<String> runServices() throws Exception {
    List<String> ran = new ArrayList<String>();
    Intent i;
    // This drains the queue of started services. A service started during another's onStartCommand
    // is taken up in the same loop.
    while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      String cls = i.getComponent().getClassName();
      ServiceController<? extends Service> c = services.get(cls);
      if (c == null) {
        c = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create();
        services.put(cls, c);
      }
      // Each start carries its own intent, flags 0 and the next start id.
      c.withIntent(i).startCommand(0, ++startId);
      ran.add(cls + " " + i.getAction());
      // A service that stopped itself is destroyed and forgotten, so its next start creates it
      // afresh.
      if (shadowOf(c.get()).isStoppedBySelf()) {
        c.destroy();
        services.remove(cls);
      }
    }
    return ran;
  }

  /** A Wi-Fi network whose default route goes through gateway; address, when given, is this phone's. */
  static void wifi(String gateway, String address) throws Exception {
    // Clearing all networks first leaves this Wi-Fi network as the only one.
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowConnectivityManager s = shadowOf(cm);
    s.clearAllNetworks();
    Network n = ShadowNetwork.newInstance(1);
    s.addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    LinkProperties lp = new LinkProperties();
    lp.setInterfaceName("wlan0");
    // Without an address the link has only the route, with no address of its own. With one, it is
    // given a /24 prefix.
    if (address != null) lp.addLinkAddress(new LinkAddress(address + "/24"));
    lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName(gateway), "wlan0"));
    s.setLinkProperties(n, lp);
  }

  /** The view showing text, or the field with that hint. */
  static View find(View v, String text) {
    // An EditText matches on either its text or its hint, while any other TextView matches on its
    // text only.
    if (v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getText()))
        || (v instanceof EditText && text.equals(String.valueOf(((TextView) v).getHint()))))) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), text);
        if (f != null) return f;
      }
    }
    return null;
  }

  /** Every text and hint on screen, in order. */
  static List<String> texts(View v, List<String> out) {
    // A field is listed as [hint: text] even when it is empty. Any other TextView is listed only
    // when it has text, and a parent comes before its children.
    if (v instanceof EditText) out.add("[" + ((TextView) v).getHint() + ": " + ((TextView) v).getText() + "]");
    else if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(String.valueOf(((TextView) v).getText()));
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
    return out;
  }
}
