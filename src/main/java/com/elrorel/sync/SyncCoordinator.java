/*
 * Drives one sync pass through SyncClient in a fixed order: hospital check, handshake, pull with a
 * local merge, push, then media exchange, collecting counts into an Outcome. The hospital check
 * comes first because it fills the client's host fields and fails before hello sends the hospital
 * id. pull and push need the session that the handshake creates, and the media loops read the
 * lists returned by pull and push. Store supplies merging, the snapshot and the media files.
 */
package com.elrorel.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs one complete sync pass against a host: handshake, pull the host's state
 * and merge it locally, push ours up, then exchange media (downloads for files
 * the host has that we lack, uploads for files the host lacks).
 */
public final class SyncCoordinator {

	/** Counts from one pass. */
	public static final class Outcome {
		/**
		 * Each table's merge result from the pulled bundle is added into pulled, while pushed is
		 * replaced by the host's own report.
		 */
		public MergeReport pulled = new MergeReport();
		public MergeReport pushed = new MergeReport();
		public int mediaDownloaded;
		public int mediaUploaded;
		/**
		 * Counted after all transfers, from every media hash the store knows.
		 */
		public int mediaStillMissing;
		public long bytesDownloaded;
		public String hostDeviceName = "";
		public String hostHospitalName = "";
		public final List<String> notes = new ArrayList<String>();

		public boolean changedAnything() {
			return pulled.changed() || pushed.changed() || mediaDownloaded > 0 || mediaUploaded > 0;
		}

		public String summary() {
			return "pulled from host: " + pulled.summary()
					+ " | host took from us: " + pushed.summary()
					+ " | media down=" + mediaDownloaded + " up=" + mediaUploaded;
		}
	}

	private SyncCoordinator() {
	}

	/** Syncs with the pairing code only, without a device identity. */
	public static Outcome sync(Store store, String deviceName, SyncClient client,
			String code, String hospitalId) throws IOException, SyncException {
		// Empty device id and token skip deviceHello, so this path always uses hello with the
		// code.
		return sync(store, deviceName, client, code, hospitalId, "", "");
	}

	/**
	 * One full pass. Blocks (network I/O) — call off the main thread.
	 * A {@link SyncException} carries the host's error code; an {@link IOException}
	 * means the wire itself failed.
	 */
	public static Outcome sync(Store store, String deviceName, SyncClient client,
			String code, String hospitalId, String deviceId, String deviceToken)
			throws IOException, SyncException {
		Outcome out = new Outcome();

		// Check the hospital first, so a wrong hospital fails with one clear message.
		client.checkHospital(hospitalId);

		// With a stored device identity, try it before the pairing code.
		boolean enrolled = false;
		// Both the id and the token must be non-empty before the device handshake is tried.
		if (deviceToken != null && !deviceToken.isEmpty() && deviceId != null && !deviceId.isEmpty()) {
			try {
				client.deviceHello(deviceId, deviceToken, deviceName);
				enrolled = true;
			} catch (SyncException e) {
				// The host no longer knows this device: fall back to the pairing code.
				if (!"device_unknown".equals(e.code))
					throw e;
			}
		}
		// Reached when no identity was stored or the host answered device_unknown; any other
		// device error was rethrown above.
		if (!enrolled)
			client.hello(code, hospitalId, deviceName);
		out.hostDeviceName = client.hostDeviceName();
		out.hostHospitalName = client.hostHospitalName();

		// 1) Pull the host's state and merge it locally.
		Map<String, Object> remote = client.pull();
		String remoteHospital = Json.str(remote, "hospital_id");
		// A second guard on the data itself: a bundle tagged with another hospital stops the pass
		// before anything is merged, while a bundle with no hospital_id passes.
		if (remoteHospital != null && !remoteHospital.equals(hospitalId))
			throw new SyncException("hospital_mismatch",
					"The host sent records from a different hospital. Nothing was merged.");
		Object tables = remote.get("tables");
		if (tables instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> tmap = (Map<String, Object>) tables;
			// Every known table is merged, in Contract.TABLES order; a table missing from the
			// bundle is merged as an empty list, and entries that are not JSON objects are
			// dropped.
			for (String t : Contract.TABLES) {
				Object rows = tmap.get(t);
				List<Row> rowList = new ArrayList<Row>();
				if (rows instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> rl = (List<Object>) rows;
					for (Object r : rl)
						if (r instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<String, Object> rm = (Map<String, Object>) r;
							rowList.add(new Row(rm));
						}
				}
				out.pulled.add(store.merge(t, rowList));
			}
		}

		// 2) Push our state up.
		Map<String, Object> pushResp = client.push(store.snapshot(deviceName));
		// The host's own merge counts arrive as a map under report, and fromJson rebuilds them.
		@SuppressWarnings("unchecked")
		Map<String, Object> report = (Map<String, Object>) pushResp.get("report");
		out.pushed = MergeReport.fromJson(report);

		// 3) Media: download what the host holds that we lack, upload what we hold
		//    that the host lacks.
		for (Object available : SyncClient.listOf(remote, "media_available")) {
			String sha = String.valueOf(available);
			// Entries that fail the SHA-256 format check are skipped, and a file already held is
			// not fetched again.
			if (SyncWire.isSha256(sha) && !store.hasMedia(sha)) {
				long n = client.downloadMedia(sha, store.mediaFile(sha));
				// Marked local only after downloadMedia returns, which happens only once the hash
				// matched and the file was renamed into place.
				store.markMediaLocal(sha);
				out.mediaDownloaded++;
				out.bytesDownloaded += n;
			}
		}
		for (Object want : SyncClient.listOf(pushResp, "media_missing")) {
			String sha = String.valueOf(want);
			// Only files the store holds are sent; a wanted hash with no local file is left for a
			// later pass.
			if (SyncWire.isSha256(sha) && store.hasMedia(sha)) {
				client.uploadMedia(sha, store.mediaFile(sha));
				out.mediaUploaded++;
			}
		}

		// Counts every media hash the store knows that lacks a local file, including ones the host
		// never offered.
		out.mediaStillMissing = 0;
		for (String sha : store.mediaShas())
			if (!store.hasMedia(sha))
				out.mediaStillMissing++;
		if (out.mediaStillMissing > 0)
			out.notes.add(out.mediaStillMissing + " media record(s) still have no file on this phone");
		return out;
	}
}
