package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves one PC connection on the command port: reads requests until the peer closes, hands each
 * to the handler its tag names and writes the reply.
 */
public class ConnectionWorker implements Runnable {
	public static volatile boolean running = false;

	private interface Handler {
		void handle(Context context, ApiRequest request);
	}

	private static final ArrayList<byte[]> tags = new ArrayList<byte[]>();
	private static final ArrayList<Handler> handlers = new ArrayList<Handler>();
	private static final Set<Socket> openSockets = new HashSet<Socket>();

	static {
		ContactsManager contacts = ContactsManager.getInstance();
		MediaCommands media = MediaCommands.create();
		VideoLibrary videos = VideoLibrary.getInstance();
		EbookStore ebooks = EbookStore.create();
		BookmarkManager bookmarks = BookmarkManager.newInstance();
		SystemSettingsController settings = SystemSettingsController.getInstance();
		UsbServiceHelper usb = UsbServiceHelper.getInstance();

		add(ByteUtils.tagCA, contacts::getPersonGroups);
		add(ByteUtils.tagCN, contacts::getGroupDetails);
		add(ByteUtils.tagCP, contacts::getAllGroups);
		add(ByteUtils.tagCB, contacts::createGroup);
		add(ByteUtils.tagCG, contacts::deleteGroup);
		add(ByteUtils.tagCU, contacts::addPersonToGroup);
		add(ByteUtils.tagCL, contacts::removePersonFromGroup);
		add(ByteUtils.tagCC, contacts::starContact);
		add(ByteUtils.tagCI, contacts::unstarContact);
		add(ByteUtils.tagCS, contacts::updateGroup);
		add(ByteUtils.tagCD, contacts::getContactRingtone);
		add(ByteUtils.tagCE, contacts::setContactRingtone);
		add(ByteUtils.tagCH, contacts::clearContactRingtone);
		add(ByteUtils.tagCJ, contacts::listGroupNames);
		add(ByteUtils.tagCF, contacts::createGroups);
		add(ByteUtils.tagCR, contacts::addGroupMembers);
		add(ByteUtils.tagC0, contacts::runBatchOperations);
		add(ByteUtils.tagC1, contacts::applyBatchOperation);
		add(ByteUtils.tagC2, contacts::addContact);
		add(ByteUtils.tagC3, contacts::updateContactNotes);
		add(ByteUtils.tagC4, contacts::addContactsBatch);
		add(ByteUtils.tagC5, contacts::createContactInMyGroup);
		add(ByteUtils.tagC6, contacts::addPhone);
		add(ByteUtils.tagC7, contacts::addContactMethod);
		add(ByteUtils.tagC8, contacts::addOrganization);
		add(ByteUtils.tagC9, contacts::getContact);
		add(ByteUtils.tagCa, contacts::updateContact);
		add(ByteUtils.tagCb, contacts::updateContactFull);
		add(ByteUtils.tagCc, contacts::updatePhone);
		add(ByteUtils.tagCd, contacts::updateContactMethod);
		add(ByteUtils.tagCe, contacts::updateOrganization);
		add(ByteUtils.tagCf, contacts::deleteContact);
		add(ByteUtils.tagCg, contacts::deleteAllContacts);
		add(ByteUtils.tagCh, contacts::deletePhone);
		add(ByteUtils.tagCi, contacts::deleteContactMethod);
		add(ByteUtils.tagCj, contacts::deleteOrganization);
		add(ByteUtils.tagCk, contacts::countContacts);
		add(ByteUtils.tagCl, contacts::listContactIds);
		add(ByteUtils.tagCm, contacts::listContactsPage);
		add(ByteUtils.tagCn, contacts::listAllContacts);
		add(ByteUtils.tagCo, contacts::getContactPhoto);
		add(ByteUtils.tagCp, contacts::deleteContactPhoto);
		add(ByteUtils.tagCq, contacts::setContactPhoto);
		add(ByteUtils.tagCr, contacts::syncContactGroups);
		add(ByteUtils.tagPA, media::deletePlaylist);
		add(ByteUtils.tagPI, media::renamePlaylist);
		add(ByteUtils.tagPU, media::addPlaylistMembers);
		add(ByteUtils.tagPS, media::clearPlaylist);
		add(ByteUtils.tagPF, media::replacePlaylistMembers);
		add(ByteUtils.tagPB, media::listPlaylists);
		add(ByteUtils.tagPC, media::getPlaylist);
		add(ByteUtils.tagPD, media::listSystemPlaylists);
		add(ByteUtils.tagPE, media::listPlaylistMembers);
		add(ByteUtils.tagPG, media::createPlaylist);
		add(ByteUtils.tagMI, media::queryAudio);
		add(ByteUtils.tagMR, media::scanMediaFile);
		add(ByteUtils.tagML, media::getAlbumArt);
		add(ByteUtils.tagMB, media::listAlbums);
		add(ByteUtils.tagMO, media::getTotalSize);
		add(ByteUtils.tagMT, media::deleteAudio);
		add(ByteUtils.tagMM, media::listAudioIds);
		add(ByteUtils.tagMC, media::queryAudioPage);
		add(ByteUtils.tagMA, media::getAudioByPath);
		add(ByteUtils.tagMD, media::getAudioById);
		add(ByteUtils.tagME, media::getVideoIdByPath);
		add(ByteUtils.tagMN, media::setAudioFlagsByPath);
		add(ByteUtils.tagMF, media::getAudioCount);
		add(ByteUtils.tagMS, media::countAudioByType);
		add(ByteUtils.tagMG, media::getAudioPath);
		add(ByteUtils.tagMH, media::setAudioFlags);
		add(ByteUtils.tagMJ, media::setExternalAudioFlags);
		add(ByteUtils.tagMK, media::updateAudioInfo);
		add(ByteUtils.tagM0, media::setDefaultRingtone);
		add(ByteUtils.tagM1, media::setDefaultRingtoneByPath);
		add(ByteUtils.tagM2, media::getDefaultRingtone);
		add(ByteUtils.tagVA, videos::findVideoIdByPath);
		add(ByteUtils.tagVB, videos::getTotalSize);
		add(ByteUtils.tagVC, videos::scanVideoFile);
		add(ByteUtils.tagVD, videos::countVideos);
		add(ByteUtils.tagVI, videos::getThumbnailByPath);
		add(ByteUtils.tagVR, videos::getThumbnailById);
		add(ByteUtils.tagVM, videos::listVideoIds);
		add(ByteUtils.tagVT, videos::getVideoDetails);
		add(ByteUtils.tagVS, videos::listVideosAfter);
		add(ByteUtils.tagVE, videos::deleteVideo);
		add(ByteUtils.tagVF, videos::updateVideoInfo);
		add(ByteUtils.tagEA, ebooks::getTotalSize);
		add(ByteUtils.tagEI, ebooks::getCount);
		add(ByteUtils.tagEO, ebooks::addEbook);
		add(ByteUtils.tagEB, ebooks::listIds);
		add(ByteUtils.tagES, ebooks::getEbook);
		add(ByteUtils.tagER, ebooks::listEbooks);
		add(ByteUtils.tagEC, ebooks::deleteEbook);
		add(ByteUtils.tagEM, ebooks::updateEbook);
		add(ByteUtils.tagEF, ebooks::scanFiles);
		add(ByteUtils.tagED, ebooks::increaseReadTimes);
		add(ByteUtils.tagEE, ebooks::touchModified);
		add(ByteUtils.tagBA, bookmarks::listBookmarks);
		add(ByteUtils.tagBB, bookmarks::updateBookmark);
		add(ByteUtils.tagBC, bookmarks::addBookmark);
		add(ByteUtils.tagBD, bookmarks::addBookmarks);
		add(ByteUtils.tagBE, bookmarks::deleteBookmark);
		add(ByteUtils.tagBF, bookmarks::clearBookmarks);
		add(ByteUtils.tagSS, SystemSettingsController::dumpSettings);
		add(ByteUtils.tagSI, SystemSettingsController::restoreSettings);
		add(ByteUtils.tagSO, settings::reportState);
		add(ByteUtils.tagSR, settings::executeCommands);
		add(ByteUtils.tagHS, usb::startConnection);
		add(ByteUtils.tagHR, usb::stopConnection);
	}

	private static void add(byte[] tag, Handler handler) {
		tags.add(tag);
		handlers.add(handler);
	}

	private final Context context;
	private final Socket socket;

	public ConnectionWorker(Context context, Socket socket) {
		this.context = context;
		this.socket = socket;
	}

	/** Handles one request and returns the reply. */
	static byte[] dispatch(Context context, ApiRequest request) {
		int index = -1;
		for (int i = 0; i < tags.size(); i++) {
			if (Arrays.equals(tags.get(i), request.getTagBytes())) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			return ByteUtils.packChunks(ResultCode.unsupported, null);
		}
		try {
			handlers.get(index).handle(context, request);
		} catch (RuntimeException e) {
			Log.e("cn.jalletro.io", "request failed", e);
			request.setTag(ResultCode.ERROR);
			request.setItems(null);
		}
		return ByteUtils.packChunks(request.getTag(), request.getItems());
	}

	@Override
	public void run() {
		synchronized (openSockets) {
			openSockets.add(socket);
		}
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int total;
				try {
					total = in.readInt();
				} catch (EOFException e) {
					break;
				}
				byte[] body = new byte[total - 4];
				in.readFully(body);
				out.write(dispatch(context, new ApiRequest(body)));
				out.flush();
			}
		} catch (Exception e) {
			Log.i("cn.jalletro.io", "connection closed: " + e);
		} finally {
			synchronized (openSockets) {
				openSockets.remove(socket);
			}
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/** Closes every open worker socket. */
	public static void stop() {
		running = false;
		synchronized (openSockets) {
			for (Socket socket : openSockets) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			openSockets.clear();
		}
	}
}
