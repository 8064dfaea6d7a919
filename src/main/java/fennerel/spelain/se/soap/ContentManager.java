/*
 * Keeps the app's shared client state in one singleton: the logged-in user, the front activity and
 * its handler, and in-memory lists of channels, favourite channels and alarms. Those lists are
 * loaded lazily from SQLite through DatabaseHelper and written back in transactions. Three inner
 * service classes build ksoap2 requests for the subscriber, PVR and EPG web services and send them
 * through soapCall, which runs each request on a worker thread with retries, waits up to one
 * minute, and reports failures to the front activity by posting to its handler. login, on its own
 * thread, checks the credentials with a PVR stream request, gets the channels from the cache or
 * the service, starts the background EPG prefetch and opens TabsActivity. Error reporting and
 * login rely on setTopActivity having supplied the activity and handler. Background threads are
 * stopped by marking them in threadsHash and interrupting them; isThreadInterrupted reports the
 * mark and onThreadExit clears it.
 */
package fennerel.spelain.se.soap;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import fennerel.spelain.se.R;
import fennerel.spelain.se.activity.ChannelsAllActivity;
import fennerel.spelain.se.activity.PVRActivity;
import fennerel.spelain.se.activity.PVRBaseActivity;
import fennerel.spelain.se.activity.RegActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.db.DatabaseHelper;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelPreviewItem;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.model.Recording;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.model.User;
import fennerel.spelain.se.model.Users;
import fennerel.spelain.se.util.Log;

/**
 * The Class ContentManager.
 */
public class ContentManager {

	/** The Constant RETRY2. */
	protected static final int RETRY2 = 2;

	/** The Constant DEFAULT_RETRY. */
	private static final int DEFAULT_RETRY = 5;

	/** The Constant GET. */
	public static final String GET = "GET";

	/** The Constant POST. */
	public static final String POST = "POST";

	/** The Constant PUT. */
	public static final String PUT = "PUT";

	/** The Constant CONTEXT. */
	public static final String CONTEXT = "SE";

	/** The Constant SUBSCRIBER_SERVICE_URL. */
	public static final String SUBSCRIBER_SERVICE_URL = "https://soap.tvprovider.example:443/soap/v1.0/SubscriberService";

	/** The Constant PVR_SERVICE_URL. */
	public static final String PVR_SERVICE_URL = "https://soap.tvprovider.example:443/soap/v2.0/PvrService";

	/** The Constant EPG_SERVICE_URL. */
	public static final String EPG_SERVICE_URL = "https://soap.tvprovider.example:443/soap/v2.0/EpgService";

	/** The Constant contextProperty. */
	public static final String contextProperty = "context";

	/** The Constant usernameProperty. */
	public static final String usernameProperty = "username";

	/** The Constant passwordProperty. */
	public static final String passwordProperty = "password";
	/** The Constant TAG. */
	private static String TAG = ContentManager.class.getCanonicalName();

	/** The Constant LOCK. */
	private final static Object LOCK = new Object();

	/** The Constant INSTANCE. */
	public static ContentManager INSTANCE = new ContentManager();

	/** The channels hash. */
	private static List<Channel> channelsHash = null;

	/** The channels favouities hash. */
	private static List<Channel> channelsFavouritiesHash = null;

	/** The alarms hash. */
	private static List<Alarm> alarmsHash = null;

	/** The Constant FlurryAPIKey. */
	final public static String FlurryAPIKey = "YOUR_FLURRY_API_KEY";

	/** The user. */
	private User user = new User();

	/** The top activity. */
	Activity topActivity = null;

	/** The top handler. */
	Handler topHandler = null;

	/** The login tread. */
	Thread loginTread = null;

	/** The background thread. */
	private Thread backgroundThread = null;

	/** The check freeze thread. */
	private Thread checkFreezeThread = null;

	/**
	 * Threads asked to stop: stopBackgroundCheck adds an entry, isThreadInterrupted tests for it
	 * and onThreadExit removes it; the stored value is not read. The mark stays set even if the
	 * thread's own interrupt flag is later cleared, so the chunked EPG fetch can still see the
	 * stop request.
	 */
	ConcurrentHashMap<Thread, Object> threadsHash = new ConcurrentHashMap<Thread, Object>();

	/**
	 * Returns the error dialog last built by showSoapErrorMessage, or null once its OK button or
	 * setTopActivity has cancelled it.
	 */
	public Dialog getAlertDialog() {
		return alertDialog;
	}

	/** The subscriber service. */
	protected SubscriberService subscriberService = new SubscriberService();

	/** The pvr service. */
	protected PvrService pvrService = new PvrService();

	/** The epg service. */
	protected IEpgService epgService = new EpgService();

	/** The hostname verifier that was the default before this one was set. */
	private final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection
			.getDefaultHostnameVerifier();

	/** The hostname verifier used for HTTPS connections. */
	HostnameVerifier hv = new HostnameVerifier() {
		// Delegates every check to the verifier captured in the field above; field initialisers
		// run before the constructor body, so the captured one is the default in place before the
		// constructor installs this one.
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return defaultHostnameVerifier.verify(hostname, session);
		}
	};

	/**
	 * Instantiates a new content manager.
	 */
	public ContentManager() {
		// Replaces the process-wide default for every HttpsURLConnection, not just this class's
		// calls; because hv delegates to the earlier default, hostname checks keep their previous
		// outcome.
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
		// Turns off HTTP keep-alive for URL connections in the whole process, so each request
		// opens its own connection.
		System.setProperty("http.keepAlive", "false");
	}

	/**
	 * Gets the subscriber service.
	 * 
	 * @return the subscriber service
	 */
	public static SubscriberService getSubscriberService() {
		// INSTANCE is built when the class loads, so these static getters hand the singleton's
		// service objects to code that holds no ContentManager reference.
		return INSTANCE.subscriberService;
	}

	/**
	 * Gets the pvr service.
	 * 
	 * @return the pvr service
	 */
	public static PvrService getPvrService() {
		return INSTANCE.pvrService;
	}

	/**
	 * Gets the epg service.
	 * 
	 * @return the epg service
	 */
	public static IEpgService getEpgService() {
		return INSTANCE.epgService;
	}

	/**
	 * Gets the epg service hash.
	 * 
	 * @return the epg service hash
	 */
	public static IEpgService getEpgServiceHash() {
		// Unlike getEpgService, which sends SOAP requests, this returns the EPG service object
		// that DatabaseHelper supplies.
		return DatabaseHelper.getInstance().getEpgService();
	}

	/**
	 * Gets the collator.
	 * 
	 * @return the collator
	 */
	public Collator getCollator() {
		// CONTEXT is the constant SE, so the first branch is taken and the collator is asked for
		// Swedish ordering; the other branches apply only if that constant is changed.
		Locale loc = Locale.getDefault();
		if (ContentManager.CONTEXT.equals("SE")) {
			loc = new Locale("sv", "SE");
		} else if (ContentManager.CONTEXT.equals("DK")) {
			loc = new Locale("da", "dk");
		} else if (ContentManager.CONTEXT.equals("NO")) {
			loc = new Locale("no", "no");
		}

		// The scan only decides the wording of the log line; Collator.getInstance still returns a
		// collator for an unsupported locale, using fallback rules.
		boolean bFound = false;
		Locale[] locales = Collator.getAvailableLocales();
		for (Locale locale : locales) {
			if (locale.equals(loc)) {
				bFound = true;
			}
		}

		Log.d(TAG, "locale " + loc.toString() + " " + (bFound ? "" : "un")
				+ "supported");
		Collator ret = Collator.getInstance(loc);
		return ret;
	}

	/**
	 * By order.
	 */
	public class byOrder implements Comparator<Channel> {

		/**
		 * Instantiates a new by order.
		 */
		public byOrder() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Channel object1, Channel object2) {
			// Sorts ascending by sort order: for orders 3 and 7 the result is -4, so the channel
			// with order 3 comes first.
			return object1.getSortOrder() - object2.getSortOrder();
		}
	}

	/**
	 * Disable read from memory.
	 * 
	 * @param channelsHash
	 *            the channels hash
	 */
	public static void disableReadFromMemory(List<Channel> channelsHash) {
		// A null list is ignored. startBackgroundCheck calls this on the cached channel list once
		// day 0 has been fetched in the background.
		if (channelsHash != null) {
			for (Iterator<Channel> iterator = channelsHash.iterator(); iterator
					.hasNext();) {
				Channel channel = iterator.next();
				channel.setAllowReadFromMemory(false, null);
			}
		}
	}

	/**
	 * Holds the outcome of a soap call.
	 */
	class ResultHolder {
		/**
		 * Written by the soapCall worker thread and read by the calling thread after its join:
		 * either a reply or a final exception, with connectionError set when the retries ran out
		 * or the wait timed out.
		 */
		public org.ksoap2.serialization.SoapObject resultsRequestSOAP = null;
		public boolean connectionError = false;
		public Exception e = null;

		public ResultHolder() {
		}
	}

	/**
	 * Soap call.
	 * 
	 * @param request
	 *            the request
	 * @param Url
	 *            the url
	 * @param SOAP_ACTION
	 *            the soap_ action
	 * @param errorMessageListener
	 *            the error message listener
	 * @param nRetryCount
	 *            the n retry count
	 * @return the soap object
	 * @throws Exception
	 *             the exception
	 */
	private SoapObject soapCall(final SoapObject request, final String Url,
			final String SOAP_ACTION,
			final View.OnClickListener errorMessageListener,
			final int nRetryCount) throws Exception {

		// Runs the request on a new worker thread while the caller blocks for at most one minute.
		// Failures are retried until nRetryCount attempts are used, except a NoResponseException
		// or an authorization error the listener rejects, which end the loop at once. A count of
		// zero or less makes no attempt and leaves the holder empty, so null is returned without
		// an error.
		final ResultHolder holder = new ResultHolder();

		Thread thread = new Thread() {

			@Override
			public void run() {
				Log.d(TAG, "soapCall thread, request " + Url.toString());
				{

					int nRetry = nRetryCount;
					// A caller that gave up interrupts the worker, which then makes no more tries.
					while (nRetry > 0 && !isInterrupted()) {
						try {
							// Each retry starts with a new envelope and transport; only the
							// request object is reused across attempts.
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
									SoapEnvelope.VER11);
							envelope.setOutputSoapObject(request);
							HttpTransportEx androidHttpTransport = new HttpTransportEx(
									Url);
							androidHttpTransport.debug = true;
							androidHttpTransport.call(SOAP_ACTION, envelope);
							// A body that is not a SoapObject makes this cast throw
							// ClassCastException, which the last catch counts as a failed attempt
							// like any connection failure.
							holder.resultsRequestSOAP = (SoapObject) envelope.bodyIn;
							
							Log.d(TAG,
									"soapCall thread, got "
											+ (holder.resultsRequestSOAP == null ? "null"
													: "reply"));
							// The connection is freed and the loop left only after a reply has
							// been read; failed attempts go through the catches instead.
							androidHttpTransport.freeConnection();
							break;
						} catch (NoResponseException en) {
							// No retry for this case: the exception is stored without setting
							// connectionError, yet the caller still posts the connection error
							// callback and shows the no-contact-with-box message, because an
							// exception is present.
							holder.e = en;
							break;
						} catch (AuthorizationException ae) {
							// Authorization failures count as connection failures unless the
							// listener implements ISoapExceptionListener and answers false, as
							// LoginCallBack does.
							boolean isConnectionError = true;
							if (errorMessageListener instanceof ISoapExceptionListener) {
								ISoapExceptionListener soapExceptionListener = (ISoapExceptionListener) errorMessageListener;

								isConnectionError = soapExceptionListener
										.isConnectionError(ae);

							}
							if (isConnectionError) {
								// Wrapping as NoConnectionException means that, if the retries run
								// out, the dialog shows the generic connection-failed text rather
								// than the login-failed text.
								nRetry = onConnectionError(holder, nRetry,
										new NoConnectionException("Authorization"));
							} else {
								holder.e = ae;
								break;
							}
						} catch (NoConnectionException en) {
							// Connection, XML parsing and any other failure share one path: one
							// attempt is used up and, on the last, the exception becomes the final
							// result.
							nRetry = onConnectionError(holder, nRetry, en);
						} catch (XmlPullParserException e) {
							nRetry = onConnectionError(holder, nRetry, e);
						} catch (Exception e) {
							nRetry = onConnectionError(holder, nRetry, e);
						}

					}
				}

			}

			// Decrements the remaining attempts and records the exception only when none are left;
			// every failure is logged. For a count of 2, the first failure leaves 1 and stores
			// nothing, the second leaves 0, stores the exception and flags connectionError, and
			// the while test then ends the loop.
			private int onConnectionError(final ResultHolder holder,
					int nRetry, Exception e) {
				nRetry--;
				if (nRetry == 0) {
					holder.e = e;
					holder.connectionError = true;
				}
				Log.e(TAG, "soapCall exception", e);
				return nRetry;
			}
		};

		thread.start();

		// 60 000 ms, one minute, is the total wait for all attempts together, not a limit per
		// attempt.
		int iTimeOut = 1000 * 60;
		long delayMillis = iTimeOut;
		try {
			// join returns early when the worker finishes sooner.
			thread.join(delayMillis);
			// Still running after the wait: a timeout error replaces whatever the holder had, and
			// the interrupt keeps the worker from starting another attempt, since its loop tests
			// isInterrupted before each try. The attempt already in progress is not cancelled by
			// this code.
			if (thread.isAlive()) {
				holder.e = new NoConnectionException("No response.");
				holder.connectionError = true;
				thread.interrupt();
			}
		} catch (InterruptedException e2) {
			// An interrupted caller sets only the flag, with no exception, so the activity
			// callback is posted below but no dialog is shown, nothing is thrown and the reply
			// field is returned as it stands.
			holder.connectionError = true;
		}

		// On any failure the front activity, when it is a PVRBaseActivity, is told on the UI
		// thread through the handler set by setTopActivity.
		if (holder.connectionError || holder.e != null) {
			if (topHandler != null) {
				topHandler.post(new Runnable() {

					@Override
					public void run() {
						if (topActivity instanceof PVRBaseActivity) {
							PVRBaseActivity instance = (PVRBaseActivity) topActivity;
							instance.onConnectionError();
						}
					}
				});
			}
		}
		// The error dialog and the rethrow both require topHandler; with no handler the error is
		// not reported and the reply field is returned as it stands.
		if (holder.e != null) {
			if (topHandler != null) {
				topHandler.post(new Runnable() {

					@Override
					public void run() {
						showSoapErrorMessage(errorMessageListener, holder.e);
					}
				});

				// The exception reaches the service method that called soapCall; every service
				// method here except getPvrStreams catches it, logs it and returns an empty or
				// null result.
				throw holder.e;
			}
		}

		return holder.resultsRequestSOAP;

	}

	/**
	 * Force dialogs.
	 * 
	 * @param dialog
	 *            the dialog
	 */
	public void forceDialogs(final Dialog dialog) {
		// Posts to the UI thread; a dialog that is showing is cancelled and shown again, while a
		// null or hidden one is left alone. A null topHandler throws inside the try and is only
		// logged.
		try {
			topHandler.post(new Runnable() {

				@Override
				public void run() {

					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
							dialog.show();
						}
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Show soap error message.
	 * 
	 * @param errorMessageListener
	 *            the error message listener
	 * @param e
	 *            the e
	 */
	private void showSoapErrorMessage(
			final View.OnClickListener errorMessageListener, Exception e) {
		// Builds and shows an OK-only dialog, but only when the current user has a non-empty name,
		// so no dialog appears while no account name is set.
		Log.d(TAG, "showSoapErrorMessage");

		try {
			if (getCurrentUser().getName() != null
					&& getCurrentUser().getName().length() != 0) {

				// The OK button first runs the caller's listener, such as LoginCallBack opening
				// registration, then cancels this dialog and clears the field whatever happens.
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (errorMessageListener != null) {
							errorMessageListener.onClick(v);
						}
						try {
							if (alertDialog != null) {
								alertDialog.cancel();
							}
						} catch (Exception e) {
							Log.e(TAG, "", e);
						} finally {
							alertDialog = null;
						}

					}
				};

				CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
						topActivity).setLayout(R.layout.section_alert_dialog_ok)
						.setPositiveButtonText(R.string.OK)
						.setPositiveButton(R.id.dialogButtonOk, listener)
						.setTitle(topActivity.getString(R.string.Error));

				// The text follows the exception type: an authorization error reaches this branch
				// only when the listener judged it final, a NoResponseException gets the
				// no-contact-with-box text, and everything else the connection-failed text.
				if (e instanceof AuthorizationException) {
					builder.setTitle(topActivity
							.getString(R.string.LOGIN_FAILED));
					builder.setMessage(topActivity
							.getString(R.string.MAKE_SURE_YOU_ENTERED_THE_CORRECT_IDENTIFICATION_AND_PIN_CODE_));
				} else if (e instanceof NoResponseException) {
					builder.setMessage(topActivity
							.getString(R.string.WE_CURRENTLY_HAVE_NO_CONTACT_WITH_THE_BOX_));
				} else {
					builder.setMessage(topActivity
							.getString(R.string.CONNECTION_FAILED__PLEASE_TRY_LATER_));
				}

				// Kept in alertDialog so setTopActivity can cancel it when another activity comes
				// to the front.
				alertDialog = builder.create();
				PVRActivity.show(alertDialog);
				Log.d(TAG, "alertDialog, showing"
						+ String.valueOf(alertDialog.isShowing()));

				// A ChannelsAllActivity in front is told to refresh its list after the error.
				if (topActivity instanceof ChannelsAllActivity) {
					((ChannelsAllActivity) topActivity).notifyDataSetChanged();
				}

			}
		} catch (Exception e1) {

			Log.e(TAG, "", e1);
		}
	}

	/**
	 * Gets the alarms hash.
	 * 
	 * @return the alarms hash
	 */
	public static List<Alarm> getAlarmsHash() {
		// Loaded once from the alarm table for all accounts, since the query has no account
		// filter. An empty table or a read error leaves the cache null, so the table is queried
		// again on the next call. Unlike the channel cache, this check is not guarded by LOCK.
		if (alarmsHash == null) {
			List<Alarm> ret = null;
			Cursor cursor = null;
			try {
				DatabaseHelper dbHelper = DatabaseHelper.getInstance();
				String[] projection = { "startDate", "stopDate", "title",
						"message", "padding", "account", "channel", "program" };

				cursor = dbHelper.query("alarm", projection, null, null, null);
				while (cursor.moveToNext()) {
					String startDate = cursor.getString(cursor
							.getColumnIndex("startDate"));
					String stopDate = cursor.getString(cursor
							.getColumnIndex("stopDate"));

					String title = cursor.getString(cursor
							.getColumnIndex("title"));
					String message = cursor.getString(cursor
							.getColumnIndex("message"));

					int padding = cursor.getInt(cursor
							.getColumnIndex("padding"));

					String user = cursor.getString(cursor
							.getColumnIndex("account"));

					String channel = cursor.getString(cursor
							.getColumnIndex("channel"));

					String program = cursor.getString(cursor
							.getColumnIndex("program"));

					Log.d(TAG, "getAlarmsHash " + startDate);

					// The account column becomes the alarm's user login, which login compares with
					// the current user to drop a start alarm of another account.
					Alarm alarm = new Alarm(user);
					alarm.setStartDate(startDate);
					alarm.setStopDate(stopDate);
					alarm.setMessage(message);
					alarm.setTitle(title);
					alarm.setPadding(padding);
					alarm.setChannel(channel);
					alarm.setProgram(program);
					if (ret == null) {
						ret = new ArrayList<Alarm>();
					}
					ret.add(alarm);

				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
				ret = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			alarmsHash = ret;
		}

		return alarmsHash;
	}

	/**
	 * Gets the channels hash.
	 * 
	 * @return the channels hash
	 */
	public static List<Channel> getChannelsHash() {

		// Holds LOCK for the load and the sort; Java monitors are re-entrant, so callers already
		// holding LOCK, such as getChannelHash, can call this.
		synchronized (LOCK) {
			// Only the current account's rows are loaded, ordered by the sortOder column; an empty
			// result or a read error leaves the cache null, so the next call queries again.
			if (channelsHash == null) {
				List<Channel> ret = null;
				Cursor cursor = null;
				try {
					DatabaseHelper dbHelper = DatabaseHelper.getInstance();
					String[] projection = { "id", "name", "sortOder" };

					// The account name is read at query time, which is why login sets the new name
					// before calling this.
					cursor = dbHelper.query("channel", projection,
							"account = ?", new String[] { INSTANCE
									.getCurrentUser().getName() }, "sortOder");
					while (cursor.moveToNext()) {
						int channelId = cursor.getInt(cursor
								.getColumnIndex("id"));
						String channelName = cursor.getString(cursor
								.getColumnIndex("name"));
						int sortOrder = cursor.getInt(cursor
								.getColumnIndex("sortOder"));
						Channel channel = new Channel(channelId);
						channel.setName(channelName);
						channel.setSortOrder(sortOrder);
						if (ret == null) {
							ret = new ArrayList<Channel>();
						}
						ret.add(channel);

					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
					ret = null;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				channelsHash = ret;
			}
			if (channelsHash != null) {

				// The cache is re-sorted in place on every call, which puts channels set by
				// storeChannelsInHash or appended by mergeChannels back in sort order. The shared
				// list itself is returned, so changes by callers change the cache.
				Collections.sort(channelsHash, INSTANCE.new byOrder());

			}

			return channelsHash;

		}
	}

	/**
	 * Gets the favorite channels hash.
	 * 
	 * @return the favorite channels hash
	 */
	public static List<Channel> getFavoriteChannelsHash() {
		// Checked without LOCK. getFavoriteChannels returns an empty list rather than null, so an
		// account with no favourites is cached too and not queried again until login or
		// storeFavoritesChannelsInHash replaces the field.
		if (channelsFavouritiesHash == null) {
			channelsFavouritiesHash = ContentManager.getFavoriteChannels();

		}
		return channelsFavouritiesHash;
	}

	/**
	 * Gets the favorite channels.
	 * 
	 * @return the favorite channels
	 */
	public static List<Channel> getFavoriteChannels() {
		synchronized (LOCK) {
			// Builds channels from the id alone; names stored in the table are not read back. Rows
			// are limited to the current account.
			List<Channel> channelsFavouritiesList = new ArrayList<Channel>();
			Cursor cursor = null;
			try {
				DatabaseHelper dbHelper = DatabaseHelper.getInstance();
				String[] projection = { "id", "name" };
				cursor = dbHelper.query("channel_fav", projection,
						"account = ?",
						new String[] { INSTANCE.getCurrentUser().getName() },
						null);
				while (cursor.moveToNext()) {
					long channelId = cursor.getInt(cursor.getColumnIndex("id"));

					Channel channel = new Channel(channelId);
					channelsFavouritiesList.add(channel);
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
				// A failure part way through drops the rows already read, so the result is either
				// complete or empty.
				channelsFavouritiesList.clear();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return channelsFavouritiesList;
		}

	}

	/**
	 * Gets the channel hash.
	 * 
	 * @param channelID
	 *            the channel id
	 * @return the channel hash
	 */
	public static Channel getChannelHash(long channelID) {

		// Falls back to the subscriber service when the cache is empty. That call saves its
		// result, replacing the cache and the account's rows, and runs its network request while
		// LOCK is held, so other LOCK users wait for it.
		synchronized (LOCK) {
			List<Channel> channelsHash = getChannelsHash();
			if (channelsHash == null) {
				channelsHash = getSubscriberService().getChannels();
			}
			// Looks up by equality with a channel built from the id alone; returns null when the
			// id is not present, including when the service returned no channels.
			int index = channelsHash.indexOf(new Channel(channelID));
			Channel channel = null;
			if (index != -1) {
				channel = channelsHash.get(index);
			}
			return channel;
		}
	}

	/**
	 * Gets the program hash.
	 * 
	 * @param channelID
	 *            the channel id
	 * @param programID
	 *            the program id
	 * @param day
	 *            the day
	 * @return the program hash
	 */
	public static Program getProgramHash(int channelID, int programID, int day) {

		// Returns null when the channel is unknown or the program is not among that channel's
		// programs for the day.
		Channel channel = getChannelHash(channelID);
		Program retProgram = null;

		final ArrayList<Program> programs = new ArrayList<Program>();

		if (channel != null) {

			// Only programs the callback has delivered by the time getPrograms returns are
			// searched.
			channel.getPrograms(day, new IBackgroundManagerCallBack() {
				@Override
				public void onComplete(int day, List<Program> ret) {
					programs.addAll(ret);

				}
			});
		}
		// Matched by Program equality with an object built from the id alone.
		int index = programs.indexOf(new Program(programID));
		if (index != -1) {
			retProgram = programs.get(index);
		}
		return retProgram;

	}

	/** The alarm at start. */
	private static Alarm alarmAtStart = null;

	/**
	 * Gets the alarm at start.
	 * 
	 * @return the alarm at start
	 */
	public static Alarm getAlarmAtStart() {
		// Static, so it is shared across activities; login clears it when its user login differs,
		// ignoring case, from the account that just logged in.
		return alarmAtStart;
	}

	/**
	 * Sets the alarm at start.
	 * 
	 * @param alarmAtStart
	 *            the new alarm at start
	 */
	public static void setAlarmAtStart(Alarm alarmAtStart) {
		ContentManager.alarmAtStart = alarmAtStart;
	}

	/**
	 * Empty channels hash.
	 */
	public void emptyChannelsHash() {
		// The next getChannelsHash call reloads the list for the current account from the table.
		ContentManager.channelsHash = null;
	}

	/**
	 * Store channels in hash store channels in db.
	 * 
	 * @param ret
	 *            the ret
	 */
	public static void storeChannelsInHash(List<Channel> ret) {
		// The given list becomes the cache itself, is written to the account's rows, and
		// getChannelsHash then sorts it in place; the three steps are not done under one lock.
		ContentManager.channelsHash = ret;
		storeChannelsInDb(ret);
		ContentManager.getChannelsHash();

	}

	/**
	 * Store favorites channels in hash store favorite channels in db.
	 * 
	 * @param ret
	 *            the ret
	 */
	public static void storeFavoritesChannelsInHash(List<Channel> ret) {
		// The cache is set even if the database write below does not succeed.
		ContentManager.channelsFavouritiesHash = ret;
		storeFavoriteChannelsInDb(ret);

	}

	/**
	 * Store channels in db.
	 * 
	 * @param channelsList
	 *            the channels list
	 */
	private static void storeChannelsInDb(List<Channel> channelsList) {
		// One transaction: the current account's rows are deleted and the list inserted; the
		// commit is reached only when no step threw, otherwise endTransaction rolls back and the
		// old rows stay. A null writable database skips the write.
		synchronized (LOCK) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null) {
				try {
					db.beginTransaction();
					// Rows are tagged with the current account, so other accounts' channels are
					// untouched.
					String account = INSTANCE.getCurrentUser().getName();
					db.delete("channel", "account = ?",
							new String[] { account });

					for (Iterator<Channel> iterator = channelsList.iterator(); iterator
							.hasNext();) {
						Channel channel = iterator.next();
						ContentValues values = new ContentValues();
						values.put("id", channel.getId());
						values.put("name", channel.getName());
						values.put("sortOder", channel.getSortOrder());

						values.put("account", account);

						dbHelper.insert(db, "channel", values);

					}

					db.setTransactionSuccessful();

				} catch (Exception e) {
					Log.e(TAG, "", e);
				} finally {
					if (db != null) {
						db.endTransaction();
					}
				}
			}

		}

	}

	/**
	 * Store favorite channels in db.
	 * 
	 * @param channelsFavouritiesList
	 *            the channels favouities list
	 */
	private static void storeFavoriteChannelsInDb(
			List<Channel> channelsFavouritiesList) {

		// Same delete-then-insert transaction as storeChannelsInDb, on the favourites table for
		// the current account; names are written, but getFavoriteChannels reads back only ids.
		synchronized (LOCK) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null) {
				try {
					db.beginTransaction();
					String account = INSTANCE.getCurrentUser().getName();
					db.delete("channel_fav", "account = ?",
							new String[] { account });

					for (Channel channel : channelsFavouritiesList) {
						ContentValues values = new ContentValues();
						values.put("id", channel.getId());
						values.put("name", channel.getName());
						values.put("account", account);
						dbHelper.insert(db, "channel_fav", values);

					}

					db.setTransactionSuccessful();

				} catch (Exception e) {
					Log.e(TAG, "", e);
				} finally {
					if (db != null) {
						db.endTransaction();
					}
				}
			}
		}
	}

	/**
	 * Sort programs.
	 * 
	 * @param programs
	 *            the programs
	 */
	public static void sortPrograms(List<Program> programs) {
		// Sorts in place by comparing start dates as strings, which is chronological only when
		// they share a fixed-width, most-significant-first format; a null start date throws.
		Collections.sort(programs, new Comparator<Program>() {

			@Override
			public int compare(Program object1, Program object2) {
				return object1.getStartDate().compareTo(object2.getStartDate());
			}
		});

	}

	/**
	 * Merge programs.
	 * 
	 * @param channels
	 *            the channels
	 * @param programs
	 *            the programs
	 * @param day
	 *            the day
	 */
	public static void mergePrograms(List<Channel> channels,
			List<Program> programs, final int day) {

		// Every channel is first given an empty program list and the day, so a null programs list
		// clears all channels for that day.
		for (Iterator<Channel> iterator = channels.iterator(); iterator
				.hasNext();) {
			Channel channel = iterator.next();
			channel.setPrograms(new ArrayList<Program>());
			channel.setCurrentDay(day);
		}

		if (programs != null) {

			// Programs are grouped by channel id in one pass and then appended per channel,
			// keeping their input order; programs for channels not in the list are dropped. For
			// programs a, b and c on channels 5, 7 and 5, channel 5 gets a then c, and channel 7
			// gets b.
			HashMap<Long, List<Program>> map = new HashMap<Long, List<Program>>();
			for (Iterator<Program> iterator = programs.iterator(); iterator
					.hasNext();) {
				Program program = iterator.next();
				Long programChannelId = program.getChannelId();
				if (!map.containsKey(programChannelId)) {
					map.put(programChannelId, new ArrayList<Program>());
				}

				map.get(programChannelId).add(program);
			}

			for (Channel channel : channels) {
				long channelId = channel.getId();
				// The primitive id is boxed to Long, so it matches the keys built from
				// getChannelId.
				if (map.containsKey(channelId)) {
					for (Program program : map.get(channelId)) {
						channel.addProgram(program);
					}

				}
			}

		}
	}

	/**
	 * Gets the users.
	 * 
	 * @return the users
	 */
	public List<User> getUsers() {
		// Reads the saved accounts on each call; nothing is cached here.
		ArrayList<User> ret = Users.readAccoutsInformation();
		return ret;
	}

	/**
	 * Save in users.
	 * 
	 * @param user
	 *            the user
	 * @return true, if successful
	 */
	public boolean saveInUsers(User user) {
		// Reads the saved accounts and adds the user to them.
		ArrayList<User> users = Users.readAccoutsInformation();
		return saveInUsers(user, users);
	}

	/**
	 * Save in users.
	 * 
	 * @param user
	 *            the user
	 * @param users
	 *            the users
	 * @return true, if successful
	 */
	public boolean saveInUsers(User user, List<User> users) {
		// Adds the user only when no saved account has the same name ignoring case, so ABC and abc
		// count as one; the whole list is then written back and true returned. A duplicate returns
		// false and writes nothing. A missing title is set to the name before the check, even for
		// a duplicate.
		boolean ret = false;

		if (users == null)
			users = new ArrayList<User>();

		if (user.getTitle() == null) {
			user.setTitle(user.getName());
		}

		{
			boolean bFound = false;
			for (int i = 0; i < users.size(); i++) {
				if (users.get(i).getName().equalsIgnoreCase(user.getName())) {
					bFound = true;
					break;
				}
			}

			if (!bFound) {
				ret = true;
				users.add(user);
				Users.saveAccoutsInformation(users);
			}
		}

		return ret;
	}

	/**
	 * Gets the current user.
	 * 
	 * @return the current user
	 */
	public User getCurrentUser() {
		// The same User object for the life of the singleton; login changes its name, password and
		// PVR flag in place.
		return user;
	}

	/**
	 * Sets the top activity.
	 * 
	 * @param topActivity
	 *            the top activity
	 * @param topHandler
	 *            the top handler
	 */
	public static void setTopActivity(Activity topActivity, Handler topHandler) {
		// topActivity must not be null, since its package name is logged first.
		Log.d(TAG, "top: " + topActivity.getPackageName());

		// Later soapCall failures, error dialogs and login callbacks use this activity and
		// handler.
		INSTANCE.topActivity = topActivity;
		INSTANCE.topHandler = topHandler;
		// A dialog left from the previous activity is cancelled, any exception ignored, and the
		// field cleared in every case.
		try {
			if (INSTANCE.alertDialog != null) {
				INSTANCE.alertDialog.cancel();
			}
		} catch (Exception e) {
		} finally {
			INSTANCE.alertDialog = null;
		}

	}



	/**
	 * Login.
	 * 
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param changeAccount
	 *            the change account
	 * @param auto
	 *            the auto
	 * @param onLogin
	 *            the on login
	 * @param caller
	 *            the caller
	 */
	public void login(final String userName, final String password,
			final boolean changeAccount, final boolean auto,
			final Runnable onLogin, final PVRActivity caller) {

		// Only one login runs at a time; a call while the previous thread is alive is ignored and
		// its onLogin never runs.
		if (loginTread != null && loginTread.isAlive()) {
			Log.d(TAG, "login already in progress");
		} else {
			Log.d(TAG, "login: userName=" + userName);
			// The background prefetch is stopped, waiting up to five seconds, before the
			// credentials change.
			stopBackgroundCheck(true, backgroundThread);
			// The front activity is captured now for strings and callbacks on the login thread;
			// caller is used only when changeAccount is set, so it may be null otherwise.
			final Activity activity = topActivity;
			final PVRActivity dlgContext = caller;
			if (changeAccount) {
				dlgContext
						.showProgress(activity
								.getString(R.string.LOGIN_IN_PROGRESS));
			}

			loginTread = new Thread() {
				@Override
				public void run() {

					// Both callback forms report authorization failures as final, so wrong
					// credentials end the retries and show the login-failed dialog; on its OK
					// button a plain login opens registration, while an account change only calls
					// isUserSaved.
					View.OnClickListener loginCallback = null;
					if (changeAccount) {
						loginCallback = new LoginCallBack(activity) {
							@Override
							public void onClick(View v) {
								INSTANCE.getCurrentUser().isUserSaved();
							}
						};
					} else {
						loginCallback = new LoginCallBack(activity);
					}

					// The credentials are tested by asking for the PVR stream count with them,
					// using two attempts; a reply with any count, zero included, means they were
					// accepted.
					int prvStream = 0;
					try {
						prvStream = getPvrService().getPvrStreams(userName,
								password, loginCallback);
						// A negative stream count means the call returned no reply, so the login
						// stops, hiding its progress below.
						if (prvStream >= 0) {
							// have response from the server, login OK
						} else {
							throw new NoConnectionException("no reply");
						}

					} catch (Exception e) {
						// Only the progress is hidden here; the error dialog, if any, was already
						// posted by soapCall, and onLogin is not run.
						e.printStackTrace();
						topHandler.post(new Runnable() {

							@Override
							public void run() {
								if (changeAccount) {
									dlgContext.hideProgress();
								}

							}
						});
						return;
					}

					// The credentials are committed only after the server answered, and before
					// getChannelsHash, whose query uses the new account name.
					try {
						ContentManager.INSTANCE.getCurrentUser()
								.setName(userName);
						ContentManager.INSTANCE.getCurrentUser()
								.setPassword(password);
						INSTANCE.getCurrentUser().rememberMe();
						// A stream count of zero marks the account as having no PVR box, which
						// makes getRecordings and getSchedulings return empty lists without a
						// request.
						INSTANCE.getCurrentUser().setPvrBox(prvStream > 0);

						// The favourites are read again, for this account.
						channelsFavouritiesHash = null;
						List<Channel> channels = null;
						// A normal login reuses the account's channels from the table; an account
						// change always fetches them from the service, which also saves them.
						if (!changeAccount) {
							channels = getChannelsHash();
						}
						if (channels == null) {

							channels = getSubscriberService().getChannels(
									ContentManager.RETRY2, loginCallback);
						}

						// No channels ends the login as a failure, hiding the progress.
						if (channels == null || channels.isEmpty()) {
							throw new NoConnectionException("no channels");
						}

						// Always true here, so the prefetch includes day 0.
						boolean bNeedRequestToday = true;

						startBackgroundCheck(channels, bNeedRequestToday);

						topHandler.post(new Runnable() {

							@Override
							public void run() {
								// A normal login drops a start alarm of another account, logs the
								// login event, opens TabsActivity with request code 2 and stops
								// checkFreezeThread, a no-op when it is null; an account change
								// only hides the progress. onLogin runs after either, on the UI
								// thread.
								if (!changeAccount) {
									Alarm startAlarm = getAlarmAtStart();
									if (startAlarm != null
											&& !startAlarm
													.getUserLogin()
													.equalsIgnoreCase(
															INSTANCE.getCurrentUser()
																	.getName())) {
										setAlarmAtStart(null);
									}

									HashMap<String, String> event = new HashMap<String, String>();
									PVRBaseActivity.logEvent(auto ? "Login auto"
											: "Login", event);

									Log.d(TAG, "login tabsactivity");

									Intent intent = new Intent(topActivity,
											TabsActivity.class);
									topActivity.startActivityForResult(intent,
											2);
									stopBackgroundCheck(true, checkFreezeThread);
								} else {
									dlgContext.hideProgress();
								}
								if (onLogin != null) {
									onLogin.run();
								}
							}

						});

					} catch (Exception e) {
						// Failures after the credential check, such as an empty channel list, land
						// here and hide the progress when one was shown.
						Log.e(TAG, "login, showerror", e);

						topHandler.post(new Runnable() {

							@Override
							public void run() {
								if (changeAccount) {
									dlgContext.hideProgress();
								}

							}
						});
					}

				}
			};

			loginTread.start();
		}

	}

	/** The alert dialog. */
	private Dialog alertDialog;

	/** The context. */
	private Context context;

	/**
	 * The Class LoginCallBack.
	 */
	public class LoginCallBack implements View.OnClickListener,
			ISoapExceptionListener {

		/** The activity. */
		private Activity activity;

		/**
		 * Instantiates a new login call back.
		 * 
		 * @param activity
		 *            the activity
		 */
		public LoginCallBack(Activity activity) {
			// This activity is the one that starts registration when the error dialog's button is
			// pressed.
			this.activity = activity;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// Opens registration with request code 1, for the activity's result handler.
			Intent intent = new Intent(activity, RegActivity.class);
			activity.startActivityForResult(intent, 1);

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see fennerel.spelain.se.soap.ISoapExceptionListener#isConnectionError(
		 * java.lang.Exception)
		 */
		@Override
		public boolean isConnectionError(Exception e) {
			// Returning false makes soapCall treat an authorization failure as final: it stops
			// retrying, keeps the exception, and the dialog shows the login-failed text.
			return false;
		}
	}

	/**
	 * Sets the context.
	 * 
	 * @param context
	 *            the new context
	 */
	public void setContext(Context context) {
		// getContext overrides this stored value with TabsActivity.INSTANCE whenever that is set.
		this.context = context;
	}

	/**
	 * Gets the context.
	 * 
	 * @return the context
	 */
	public Context getContext() {
		// Prefers TabsActivity.INSTANCE when it is set and stores it, so that activity keeps being
		// returned even after the static field becomes null.
		if (TabsActivity.INSTANCE != null) {
			context = TabsActivity.INSTANCE;
		}
		return context;
	}

	/**
	 * Gets the background thread.
	 * 
	 * @return the background thread
	 */
	public Thread getBackgroundThread() {
		// The thread from the last startBackgroundCheck; a helper thread starts it after
		// refreshing the channels, so it may not be running yet.
		return backgroundThread;
	}

	/**
	 * Start background check.
	 * 
	 * @param channels
	 *            the channels
	 * @param fNeedRequestToday
	 *            the f need request today
	 */
	public void startBackgroundCheck(List<Channel> channels,
			boolean fNeedRequestToday) {
		// Days to prefetch: 0 when requested, then 1, 2 and 3, so login asks for four days.
		ArrayList<Integer> daysToCheck = new ArrayList<Integer>();

		if (fNeedRequestToday) {
			daysToCheck.add(0);
		}

		daysToCheck.add(1);
		daysToCheck.add(2);
		daysToCheck.add(3);

		// The previous prefetch is interrupted and awaited for up to five seconds; if it is still
		// alive after that, no new prefetch is scheduled.
		stopBackgroundCheck(true, backgroundThread);
		if (backgroundThread == null || !backgroundThread.isAlive()) {
			// The returned thread is started by the helper thread below, after the channel list
			// has been refreshed.
			backgroundThread = BackgroundManager.scheduleRequests(channels,
					daysToCheck, true, new IBackgroundManagerCallBack() {

						@Override
						public void onComplete(int day, List<Program> programs) {
							// Results reported after the prefetch thread was interrupted are
							// ignored; completion of day 0 turns off reading from memory for each
							// cached channel.
							if (backgroundThread != null &&
									!backgroundThread.isInterrupted()) {
								Log.d(TAG,
										"checked day " + String.valueOf(day));
								if (day == 0) {
									disableReadFromMemory(getChannelsHash());
								}
							}
						}
					}, 180000L);

			// The helper fetches the channel list again with five attempts and no saving, merges
			// it into the cache under the cache's own monitor, re-sorts and stores the cache when
			// anything changed, then starts the prefetch and schedules the deletion of previous
			// days.
			new Thread() {
				@Override
				public void run() {
					super.run();
					List<Channel> newChannelsList = getSubscriberService()
							.getChannels(5, false, null);

					// With no cached list the merge is skipped and the fresh list is not kept.
					final List<Channel> channelsHash = getChannelsHash();
					if (channelsHash != null) {
						synchronized (channelsHash) {
							// The fresh list is sorted first; mergeChannels appends new channels
							// at the end of the cache, so onChange sorts the cache again before
							// writing it.
							Collections.sort(newChannelsList, new byOrder());
							mergeChannels(channelsHash, newChannelsList, true,
									new Runnable() {
										@Override
										public void run() {
											Collections.sort(channelsHash,
													new byOrder());
											storeChannelsInDb(channelsHash);
										}
									});
						}
					}

					// backgroundThread is read again here, so a thread set by a later
					// startBackgroundCheck call is the one started; any exception from start is
					// only logged.
					try {
						if (backgroundThread != null) {
							backgroundThread.start();
							Log.d(TAG, "starting background check");
						}

					} catch (Exception e) {
						Log.e(TAG, "", e);
					}

					BackgroundManager.scheduleDeletePreviousDays();
				};
			}.start();

		}

	}

	/**
	 * Merge channels.
	 * 
	 * @param channelsHash
	 *            the channels hash
	 * @param newChannelsList
	 *            the new channels list
	 * @param checkName
	 *            the check name
	 * @param onChange
	 *            the on change
	 * @return the list
	 */
	public static List<Channel> mergeChannels(List<Channel> channelsHash,
			List<Channel> newChannelsList, boolean checkName, Runnable onChange) {
		// Does nothing when either list is null or the new list is empty, so a fetch returning no
		// channels never empties the cache. Otherwise channels missing from the new list are
		// removed, new ones appended and, with checkName, names of kept channels updated; other
		// fields of kept channels, such as sort order, stay as cached. onChange runs only when
		// something changed, and the same cache list is returned.
		if (channelsHash != null && newChannelsList != null
				&& newChannelsList.size() != 0) {
			List<Long> idsToRemove = new ArrayList<Long>();
			List<Channel> idsToAdd = new ArrayList<Channel>();
			boolean nameChanged = false;
			for (int i = 0; i < channelsHash.size(); i++) {
				Channel currentChannel = channelsHash.get(i);
				// Matching uses Channel.equals, as the removal below does with a channel built
				// from the id alone.
				int index = newChannelsList.indexOf(currentChannel);
				if (index == -1) {
					idsToRemove.add(currentChannel.getId());
				} else {
					Channel newChannel = newChannelsList.get(index);
					if (checkName
							&& currentChannel.getName().compareTo(
									newChannel.getName()) != 0) {
						// Names are changed on the cached objects directly, outside the
						// synchronized block below.
						currentChannel.setName(newChannel.getName());
						nameChanged = true;
					}
				}
			}

			for (int i = 0; i < newChannelsList.size(); i++) {
				Channel newChannel = newChannelsList.get(i);
				int index = channelsHash.indexOf(newChannel);
				if (index == -1) {
					idsToAdd.add(newChannel);
				}
			}

			// Example: a cache of 1, 2 and 3 and a new list of 2, 3 and 4 remove 1 and add 4,
			// leaving 2, 3 and 4, and then onChange runs.
			if (nameChanged || idsToRemove.size() > 0 || idsToAdd.size() > 0) {
				synchronized (channelsHash) {
					for (int i = 0; i < idsToRemove.size(); i++) {
						channelsHash.remove(new Channel(idsToRemove.get(i)));
					}
					for (int i = 0; i < idsToAdd.size(); i++) {
						channelsHash.add(idsToAdd.get(i));
					}
					if (onChange != null) {
						onChange.run();
					}
				}
			}

		}
		return channelsHash;
	}

	/**
	 * Stop background check.
	 * 
	 * @param waitForStop
	 *            the wait for stop
	 */
	public void stopBackgroundCheck(final boolean waitForStop, Thread thread) {
		// Does nothing for a null or finished thread. Otherwise the thread is marked in
		// threadsHash before the interrupt, so code it runs can see the request through
		// isThreadInterrupted, and, when asked, joined for up to five seconds; the method returns
		// even if the thread is still running.
		if (thread != null && thread.isAlive()) {
			try {
				threadsHash.put(thread, true);
				thread.interrupt();
				if (waitForStop) {
					thread.join(5000);
				}

			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * True from the moment stopBackgroundCheck marked the thread until onThreadExit clears the
	 * mark, independent of the thread's own interrupt flag.
	 */
	public static boolean isThreadInterrupted(Thread currentThread) {
		boolean ret = false;
		try {
			if (INSTANCE.threadsHash.containsKey(currentThread)) {
                ret = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return ret;
 	}

	/**
	 * Removes the stop mark, so the map no longer holds the thread.
	 */
	public static void onThreadExit(Thread currentThread) {
		try {
			if (INSTANCE.threadsHash.containsKey(currentThread)) {
				INSTANCE.threadsHash.remove(currentThread);
			}
		}  catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Store alarms in db.
	 * 
	 * @param alarms
	 *            the alarms
	 */
	public static void storeAlarmsInDb(List<Alarm> alarms) {
		// Rewrites the whole alarm table in one transaction: every row of every account is deleted
		// and the given list inserted, so the list must hold all accounts' alarms, as the
		// unfiltered cache from getAlarmsHash does. Any exception rolls the whole change back.
		// Unlike the channel writes, this does not take LOCK.
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			try {
				db.beginTransaction();
				db.delete("alarm", null, null);

				for (Iterator<Alarm> iterator = alarms.iterator(); iterator
						.hasNext();) {
					Alarm alarm = iterator.next();
					ContentValues values = new ContentValues();
					values.put("startDate", alarm.getStartDate());
					values.put("stopDate", alarm.getStopDate());
					values.put("title", alarm.getTitle());
					values.put("message", alarm.getMessage());
					values.put("padding", alarm.getPadding());
					values.put("account", alarm.getUserLogin());
					values.put("channel", alarm.getChannel());
					values.put("program", alarm.getProgram());

					dbHelper.insert(db, "alarm", values);

				}

				db.setTransactionSuccessful();

			} catch (Exception e) {
				Log.e(TAG, "", e);
			} finally {
				if (db != null) {
					db.endTransaction();
				}
			}
		}

	}

	/**
	 * Register alarm, replacing a matching one.
	 * 
	 * @param newAlarm
	 *            the new alarm
	 */
	public static void registerAlarm(Alarm newAlarm) {
		// The new alarm replaces the first alarm that matches it, or is appended, and then every
		// alarm is written back. With no cache a new list is written but not kept, and the next
		// getAlarmsHash reloads it from the table.
		List<Alarm> alarms = ContentManager.getAlarmsHash();
		if (alarms == null) {
			alarms = new ArrayList<Alarm>();
		}
		Alarm found = null;
		for (Alarm alarm : alarms) {
			if (alarm.match(newAlarm)) {
				found = alarm;
				break;
			}
		}
		if (found != null) {
			alarms.remove(found);
		}
		alarms.add(newAlarm);

		storeAlarmsInDb(alarms);
	}

	/**
	 * Delete alarm.
	 * 
	 * @param deleteAlarm
	 *            the delete alarm
	 */
	public static void deleteAlarm(Alarm deleteAlarm) {
		// Removes only the first matching alarm and rewrites the table even when none matched;
		// nothing is done when the cache is null.
		List<Alarm> alarms = ContentManager.getAlarmsHash();
		if (alarms != null) {
			Alarm found = null;
			for (Alarm alarm : alarms) {
				if (alarm.match(deleteAlarm)) {
					found = alarm;
					break;
				}
			}
			if (found != null) {
				alarms.remove(found);

			}

			storeAlarmsInDb(alarms);
		}

	}

	/**
	 * Execute request for stream result.
	 * 
	 * @param url
	 *            the url
	 * @param data
	 *            the data
	 * @param valueHashtable
	 *            the value hashtable
	 * @param method
	 *            the method
	 * @return the http response
	 */
	private static HttpResponse executeRequestForStreamResult(String url,
			String data, Hashtable<String, String> valueHashtable, String method) {
		// Sends one request through a new DefaultHttpClient; the method name is compared ignoring
		// case, and a method other than GET, POST or PUT, or any exception, yields null. The body,
		// when given, is sent only with POST and PUT.
		HttpResponse ret = null;
		Log.d(TAG, "request=" + url);
		if (data != null) {
			Log.d(TAG, "with data " + data.toString());
		}

		if (valueHashtable == null) {
			valueHashtable = new Hashtable<String, String>();
		}

		try {

			// create http client
			HttpClient httpclient = new DefaultHttpClient();
			if (method.equalsIgnoreCase(GET)) {// create http get request
				HttpGet httpget = new HttpGet(url);
				// execute the request

				ret = httpclient.execute(httpget);

			} else if (method.equalsIgnoreCase(POST)) {// create http post
														// request
				HttpPost httppost = new HttpPost(url);
				if (data != null) {
					httppost.setEntity(new StringEntity(data));
				}

				ret = httpclient.execute(httppost);

			} else if (method.equalsIgnoreCase(PUT)) {// create http put request
				HttpPut request = new HttpPut(url);
				if (data != null) {
					request.setEntity(new StringEntity(data));
				}
				ret = httpclient.execute(request);
			}
		} catch (Exception e) {
			ret = null;
			Log.e(TAG, "executeRequestForStreamResult", e);
		}

		return ret;
	}

	/**
	 * Reads the stream to its end into a growing buffer and returns the bytes, or null when
	 * nothing was read or an IOException occurred. The read buffer holds at most 1024 bytes: with
	 * 200 bytes reported available it is 200 bytes, reused for each read; with none reported it is
	 * 1024. Reading also stops when a read returns 0. The stream must not be null and is not
	 * closed here.
	 */
	public static byte[] inputStreamToBytes(InputStream is) {
		byte[] ret = null;

		int BUFFER_SIZE = 1024;
		int capacity = BUFFER_SIZE;
		try {
			int available = is.available();
			if (available > 0) {
				capacity = available;
			}

			int ch = Math.min(BUFFER_SIZE, capacity);
			byte[] b = new byte[ch];
			ch = is.read(b);
			ByteArrayBuffer baf = new ByteArrayBuffer(BUFFER_SIZE);
			while (ch > 0) {

				baf.append(b, 0, ch);
				ch = is.read(b);
			}

			byte[] byteArray = baf.toByteArray();

			if (byteArray.length > 0) {
				ret = baf.toByteArray();
			}

		} catch (IOException e) {
			Log.e(TAG, "", e);
			ret = null;
		}

		return ret;
	}

	/**
	 * Execute request.
	 * 
	 * @param url
	 *            the url
	 * @param data
	 *            the data
	 * @param valueHashtable
	 *            the value hashtable
	 * @param method
	 *            the method
	 * @param log
	 *            the log
	 * @return the byte[]
	 */
	public static byte[] executeRequest(String url, String data,
			Hashtable<String, String> valueHashtable, String method, boolean log) {
		// Combines the two steps above: a null response or any exception gives null. When log is
		// set, the body is logged decoded with the platform's default charset. The content stream
		// is closed whenever it was opened.
		HttpResponse executeRequestForStreamResult = ContentManager
				.executeRequestForStreamResult(url, data, valueHashtable,
						method);
		byte[] result = null;
		InputStream is = null;

		try {

			if (executeRequestForStreamResult != null) {
				HttpEntity entity = executeRequestForStreamResult.getEntity();
				is = entity.getContent();
				byte[] byteArray = ContentManager.inputStreamToBytes(is);
				if (byteArray != null) {
					result = byteArray;
				}

				if (log) {
					if (result != null) {
						byte[] resultBytes = result;
						Log.d(TAG, "Response body=" + new String(resultBytes));
					} else {
						Log.d(TAG, "Response body is null");
					}
				}

			}
		} catch (Exception e) {

			Log.e(TAG, "", e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
		}

		return result;
	}

	/**
	 * The Class EpgService.
	 */
	public class EpgService implements IEpgService {

		/** The Constant NAMESPACE. */
		private static final String NAMESPACE = "http://ws.tvprovider.example/iptv/ws/epg/v2_0/";

		/** The Constant URL. */
		private static final String URL = EPG_SERVICE_URL;

		/**
		 * Wraps the chunked GetEpg for one channel built from the id; its result, null included,
		 * is returned.
		 */
		@Override
		public List<Program> GetEpgOneChannel(int channelId,
				String startDateStr, String stopDateStr,
				boolean checkStartDate, int shift, boolean sleep) {
			List<Program> ret = new ArrayList<Program>();
			try {
				List<Channel> channels = new ArrayList<Channel>();
				channels.add(new Channel(channelId));
				ret = GetEpg(channels, startDateStr, stopDateStr,
						checkStartDate, shift, sleep);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			return ret;
		}

		/**
		 * Requests the programs in chunks of channels.
		 */
		@Override
		public List<Program> GetEpg(List<Channel> channels,
				String startDateStr, String stopDateStr,
				boolean checkStartDate, int shift, boolean sleep) {
			// Splits the channels into groups of 16 and sends one request per group. parts is size
			// / 16 + 1, so 40 channels give 3 requests of 16, 16 and 8, and 32 channels give 3
			// groups of which the last is empty and skipped. An empty list returns an empty result
			// without a request.
			List<Program> ret = new ArrayList<Program>();
			int chunkSize = 16;
			int parts = channels.size() / chunkSize + 1;
			int startPos = 0;
			for (int k = 0; k < parts; k++) {
				List<Channel> channelsChunk = new ArrayList<Channel>();
				for (int i = 0; i < chunkSize; i++) {
					if (startPos + i < channels.size()) {
						channelsChunk.add(channels.get(startPos + i));
					}
				}

				// Checked before each group: a stop request from stopBackgroundCheck discards
				// everything fetched so far and returns null.
				if (isThreadInterrupted(Thread.currentThread())) {
					ret = null;
					break;
				}

				startPos += chunkSize;
				if (channelsChunk.size() > 0) {
					// Groups are sent without descriptions; a group with no result returns null,
					// dropping the earlier groups.
					List<Program> chunk = GetEpg(channelsChunk, startDateStr,
							stopDateStr, false, checkStartDate);
					if (chunk == null) {
						return null;
					}
					ret.addAll(chunk);
					// With sleep, waits 30 seconds after each group, the last included; an
					// interrupt during the wait returns null.
					if (sleep) {
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							return null;
						}
					}
				}
			}
			return ret;
		}

		/**
		 * Requests the programs of one chunk of channels.
		 * 
		 * @return the programs, or null on failure
		 */
		public List<Program> GetEpg(List<Channel> channels,
				String startDateStr, String stopDateStr, boolean description,
				boolean checkStartDate) {
			// Sends one getEpg request for all the given channels, each as a repeated channelId
			// property, with five attempts and no error listener, and parses the reply within the
			// date window.
			Log.d("PVR", "Get EPG chunk: " + startDateStr + " - "
					+ stopDateStr);
			List<Program> ret;
			try {
				String METHOD_NAME = "getEpg";
				String SOAP_ACTION = METHOD_NAME;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty(contextProperty, ContentManager.CONTEXT);
				request.addProperty("startDate", startDateStr);
				request.addProperty("stopDate", stopDateStr);
				// Without description, both the long and the short description are excluded from
				// the reply.
				if (!description) {
					request.addProperty("excludeLongDescription", "true");
					request.addProperty("excludeShortDescription", "true");
				}
				for (int i = 0; i < channels.size(); i++) {
					request.addProperty("channelId", channels.get(i).getId());
				}

				SoapObject results = soapCall(request, URL, SOAP_ACTION, null,
						DEFAULT_RETRY);
				// A null reply or any exception returns null, which the chunked GetEpg passes on.
				if (results != null) {
					ret = new ArrayList<Program>();
					ret.addAll(Program.getPrograms(startDateStr, stopDateStr,
							checkStartDate, results));
				} else {
					ret = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
				ret = null;
			}
			return ret;
		}

		@Override
		public boolean GetEpg_Description(Program program) {
			// Asks for the program's own time window on its channel with descriptions, then copies
			// the title and both descriptions into the given program when the reply holds an equal
			// program. Returns true whether or not anything was copied.
			List<Program> ret = new ArrayList<Program>();
			try {
				List<Channel> channels = new ArrayList<Channel>();
				channels.add(new Channel(program.getChannelId()));
				ret = GetEpg(channels, program.getStartDate(),
						program.getStopDate(), true, false);
				if (ret != null && ret.contains(program)) {
					int index = ret.indexOf(program);
					if (index != -1) {
						Program retProgram = ret.get(index);
						program.setTitle(retProgram.getTitle());
						program.setLongDescription(retProgram
								.getLongDescriptionRaw());
						program.setShortDescription(retProgram
								.getShortDescriptionRaw());
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			return true;
		}
	}

	/**
	 * The Class PvrService.
	 */
	public class PvrService {

		/** The Constant NAMESPACE. */
		private static final String NAMESPACE = "http://ws.tvprovider.example/iptv/ws/pvr/v2_0/";

		/** The Constant URL. */
		private static final String URL = PVR_SERVICE_URL;

		/** The last fetched schedulings. */
		private ArrayList<Scheduling> tempLastScheduling = null;

		/** The date until which the last fetched schedulings are used. */
		private String tempLastSchedulingDate = null;

		/**
		 * Gets the pvr streams.
		 * 
		 * @return the number of pvr streams, or -1 without a reply
		 */
		public int getPvrStreams(String userName, String password,
				View.OnClickListener listener) throws Exception {
			// Uses the credentials passed in rather than the current user's, because login calls
			// this before committing them. Unlike the other service methods it lets soapCall's
			// exception reach the caller; a null reply returns -1.
			String METHOD_NAME = "getPvrStreams";
			String SOAP_ACTION = METHOD_NAME;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty(contextProperty, ContentManager.CONTEXT);
			request.addProperty(usernameProperty, userName);
			request.addProperty(passwordProperty, password);

			SoapObject results = soapCall(request, URL, SOAP_ACTION, listener,
					RETRY2);
			int ret;
			if (results == null) {
				ret = -1;
			} else {
				SoapPrimitive id = (SoapPrimitive) results
						.getProperty("pvrStreams");
				// The pvrStreams property is parsed as a decimal integer.
				ret = Integer.parseInt(id.toString());
			}
			return ret;
		}

		/**
		 * Gets the recordings.
		 * 
		 * @return the recordings
		 */
		public ArrayList<Recording> getRecordings() {
			// Only accounts with a PVR box are asked; others get an empty list, as does any
			// exception.
			ArrayList<Recording> ret = new ArrayList<Recording>();
			if (INSTANCE.getCurrentUser().isPvrBox()) {
				try {
					String METHOD_NAME = "getRecordings";
					String SOAP_ACTION = METHOD_NAME;
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					request.addProperty(contextProperty, ContentManager.CONTEXT);
					request.addProperty(usernameProperty, getCurrentUser()
							.getName());
					request.addProperty(passwordProperty, getCurrentUser()
							.getPassword());

					SoapObject results = soapCall(request, URL, SOAP_ACTION,
							null, DEFAULT_RETRY);
					ret.addAll(Recording.getRecordings(results));
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
			return ret;
		}

		/**
		 * Update recordings.
		 * 
		 * @param recordings
		 *            the recordings
		 * @return the recordings
		 */
		public ArrayList<Recording> updateRecordings(
				ArrayList<Recording> recordings) {
			// Sends a batchRecordings request with a nested updateRecordings element holding one
			// recording entry per item, each with id, title and description, and returns the
			// recordings parsed from the reply, or an empty list on an exception. This call does
			// not check the PVR box flag.
			ArrayList<Recording> ret = new ArrayList<Recording>();
			String METHOD_NAME = "batchRecordings";
			String SOAP_ACTION = METHOD_NAME;
			try {
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty(contextProperty, ContentManager.CONTEXT);
				request.addProperty(usernameProperty, getCurrentUser()
						.getName());
				request.addProperty(passwordProperty, getCurrentUser()
						.getPassword());

				SoapObject updateRecordings = new SoapObject(NAMESPACE,
						METHOD_NAME);
				for (int i = 0; i < recordings.size(); i++) {
					Recording item = recordings.get(i);
					SoapObject recording = new SoapObject(NAMESPACE,
							METHOD_NAME);
					recording.addProperty("id", item.getId());
					recording.addProperty("title", item.getTitle());
					recording.addProperty("description", item.getDescription());
					updateRecordings.addProperty("recording", recording);
				}
				request.addProperty("updateRecordings", updateRecordings);

				SoapObject results = soapCall(request, URL, SOAP_ACTION, null,
						DEFAULT_RETRY);
				ret.addAll(Recording.getRecordings(results));
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			return ret;
		}

		/**
		 * Delete recordings.
		 * 
		 * @param recordings
		 *            the recordings
		 * @return the recordings
		 */
		public ArrayList<Recording> deleteRecordings(
				ArrayList<Recording> recordings) {
			// Uses the same batchRecordings method, listing each recording to remove as a repeated
			// removeRecordingId property.
			ArrayList<Recording> ret = new ArrayList<Recording>();
			String METHOD_NAME = "batchRecordings";
			String SOAP_ACTION = METHOD_NAME;
			try {
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty(contextProperty, ContentManager.CONTEXT);
				request.addProperty(usernameProperty, getCurrentUser()
						.getName());
				request.addProperty(passwordProperty, getCurrentUser()
						.getPassword());
				for (int i = 0; i < recordings.size(); i++) {
					request.addProperty("removeRecordingId", recordings.get(i)
							.getId());
				}

				SoapObject results = soapCall(request, URL, SOAP_ACTION, null,
						DEFAULT_RETRY);
				ret.addAll(Recording.getRecordings(results));
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			return ret;
		}

		/**
		 * Empty scheduling hash.
		 */
		private void emptySchedulingHash() {
			// Clears the scheduling cache under the same monitor as getSchedulings, so the next
			// call asks the service.
			synchronized (this) {
				tempLastSchedulingDate = null;
				tempLastScheduling = null;
			}
		}

		/**
		 * Gets the schedulings, reusing the last reply for a minute.
		 * 
		 * @return the schedulings, or null on failure
		 */
		public ArrayList<Scheduling> getSchedulings() {
			// Synchronised on the service, so concurrent callers wait and a caller within the
			// minute gets the cached list. Accounts without a PVR box get an empty list.
			ArrayList<Scheduling> ret = new ArrayList<Scheduling>();
			synchronized (this) {
				if (INSTANCE.getCurrentUser().isPvrBox()) {
					String dateNow = TimeHelper.getCurrentPlusTime(0);
					boolean askWebService = true;
					// The cache is used while its expiry, a date string, sorts after the current
					// one. Example: fetched at 12:00:00, the expiry is 12:01:00, so a call at
					// 12:00:30 reuses the list and one at 12:01:00 asks again.
					if (tempLastScheduling != null
							&& tempLastSchedulingDate != null
							&& tempLastSchedulingDate.compareTo(dateNow) > 0) {
						askWebService = false;
					}

					if (askWebService) {
						try {
							Log.i(TAG, "webService, getSchedulings");
							String METHOD_NAME = "getSchedulings";
							String SOAP_ACTION = METHOD_NAME;
							SoapObject request = new SoapObject(NAMESPACE,
									METHOD_NAME);
							request.addProperty(contextProperty,
									ContentManager.CONTEXT);
							request.addProperty(usernameProperty,
									getCurrentUser().getName());
							request.addProperty(passwordProperty,
									getCurrentUser().getPassword());

							SoapObject results = soapCall(request, URL,
									SOAP_ACTION, null, DEFAULT_RETRY);
							ret.addAll(Scheduling.getSchedulings(results));
							tempLastScheduling = ret;
							tempLastSchedulingDate = TimeHelper
									.getDatePlusSecs(new Date(), 60);
						} catch (Exception e) {
							Log.e(TAG, "", e);
							// On an exception null is returned and the list dropped, so the next
							// call asks again even though the expiry string remains.
							ret = null;
							tempLastScheduling = null;
						}
					} else {
						// The cached list itself is returned, shared with other callers.
						ret = tempLastScheduling;
					}
				}
				return ret;
			}
		}

		/**
		 * Check scheduling conflicts.
		 * 
		 * @return the message resource id, or 0 when the scheduling is valid
		 */
		public int checkSchedulingConflicts(Scheduling scheduling,
				String startDate, long duration) {
			// Durations are in seconds, as the Calendar.SECOND arithmetic below shows: under 300,
			// five minutes, or over 36000, ten hours, is rejected, then an empty title. The first
			// rule broken decides the message.
			if (scheduling.getDuration() < 300) {
				return R.string.YOUR_RECORDING_IS_TOO_SHORT;
			}
			if (scheduling.getDuration() > 36000) {
				return R.string.YOUR_RECORDING_IS_TOO_LONG;
			}
			if (scheduling.getTitle().length() == 0) {
				return R.string.PLEASE_ENTER_TITLE;
			}

			// Then compares against each known scheduling; the first overlap returns the conflict
			// message.
			if (Scheduling.hash != null) {
				List<Scheduling> existingSchedulings = Scheduling.hash;
				Calendar c = Calendar.getInstance();
				for (int i = 0; i < existingSchedulings.size(); i++) {
					Scheduling existing = existingSchedulings.get(i);

					// The new window runs from startDate to startDate + duration - 1 +
					// paddingBefore seconds, the existing one from its start to its start + its
					// duration - 1 - paddingAfter seconds.
					Date dateStart = TimeHelper
							.formatDateTimeFromServer2Local(startDate);
					c.setTime(dateStart);
					c.add(Calendar.SECOND, (int) duration - 1
							+ (int) Scheduling.paddingBefore);
					Date dateStop = c.getTime();

					Date existingStart = TimeHelper
							.formatDateTimeFromServer2Local(existing
									.getStartDate());
					c.setTime(existingStart);
					c.add(Calendar.SECOND, (int) existing.getDuration() - 1
							- (int) Scheduling.paddingAfter);
					Date existingStop = c.getTime();

					// Valid only when the new window lies wholly before or wholly after the
					// existing one. With both paddings zero, an existing recording at 21:00 and a
					// new one at 20:00 for 3600 seconds, ending 20:59:59, fit back to back; a new
					// one starting at 20:30 would conflict.
					boolean valid = (dateStart.before(existingStart) && dateStop
							.before(existingStart))
							|| (dateStop.after(existingStop) && dateStart
									.after(existingStop));
					if (!valid) {
						return R.string.YOUR_RECORDING_CONFLICTS_WITH_ANOTHER_RECORDING;
					}
				}
			}
			return 0;
		}

		/**
		 * Check scheduling added.
		 * 
		 * @return the id of the existing scheduling covering the item, or 0
		 */
		public long checkSchedulingAdded(ChannelPreviewItem scheduling,
				boolean strict) {
			// Looks for an existing scheduling on the same channel that starts within the item's
			// padded window and ends no later than the window's end, and returns the first such
			// id, or 0.
			List<Scheduling> existingSchedulings = Scheduling.hash;
			Calendar c = Calendar.getInstance();
			long ret = 0;
			if (existingSchedulings != null) {
				for (int i = 0; i < existingSchedulings.size(); i++) {
					Scheduling existing = existingSchedulings.get(i);
					if (existing.getChannelId() == scheduling.getChannelId()) {
						Date dateStart = TimeHelper
								.formatDateTimeFromServer2Local(scheduling
										.getStartDate());
						c.setTime(dateStart);
						c.add(Calendar.SECOND, (int) -Scheduling.paddingBefore);
						// The window is start - paddingBefore to start + duration + paddingAfter,
						// converted to server strings and compared as strings. With zero paddings,
						// an item at 20:00 for 3600 seconds gives 20:00 to 21:00, and an existing
						// 20:00 recording of 3600 seconds matches, since its end at 21:00 is not
						// after the window's end.
						String dateStartSeaking = TimeHelper
								.formatDateTimeFromLocal2Server(c.getTime());

						c.setTime(dateStart);
						c.add(Calendar.SECOND, (int) scheduling.getDuration());
						c.add(Calendar.SECOND, (int) Scheduling.paddingAfter);
						String dateEndSeaking = TimeHelper
								.formatDateTimeFromLocal2Server(c.getTime());

						if (existing.getStartDate().compareTo(dateStartSeaking) >= 0
								&& existing.getStartDate().compareTo(
										dateEndSeaking) < 0) {
							Date dateStop = TimeHelper
									.formatDateTimeFromServer2Local(existing
											.getStartDate());
							c.setTime(dateStop);
							c.add(Calendar.SECOND, (int) existing.getDuration());
							String existingStopDate = TimeHelper
									.formatDateTimeFromLocal2Server(c.getTime());
							if (existingStopDate.compareTo(dateEndSeaking) <= 0) {
								ret = existing.getId();
								return ret;
							}
						}
					}
				}
			}
			return ret;
		}

		/**
		 * Add schedulings.
		 * 
		 * @param schedulings
		 *            the schedulings
		 * @return the schedulings
		 */
		public List<Scheduling> addSchedulings(List<Scheduling> schedulings) {
			List<Scheduling> ret = new ArrayList<Scheduling>();
			try {
				// Sends a batchSchedulings request whose nested addSchedulings element holds one
				// scheduling entry per item, without an id; returns the schedulings parsed from
				// the reply, or an empty list on an exception.
				String METHOD_NAME = "batchSchedulings";
				String SOAP_ACTION = METHOD_NAME;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty(contextProperty, ContentManager.CONTEXT);
				request.addProperty(usernameProperty, getCurrentUser()
						.getName());
				request.addProperty(passwordProperty, getCurrentUser()
						.getPassword());

				SoapObject addSchedulings = new SoapObject(NAMESPACE,
						METHOD_NAME);
				for (int i = 0; i < schedulings.size(); i++) {
					Scheduling item = schedulings.get(i);
					SoapObject scheduling = new SoapObject(NAMESPACE,
							METHOD_NAME);
					scheduling.addProperty("channelId", item.getChannelId());
					scheduling.addProperty("title", item.getTitle());
					scheduling.addProperty("description", item.getDescription());
					scheduling.addProperty("startDate", item.getStartDate());
					scheduling.addProperty("duration", item.getDuration());
					addSchedulings.addProperty("scheduling", scheduling);
				}
				request.addProperty("addSchedulings", addSchedulings);

				SoapObject results = soapCall(request, URL, SOAP_ACTION, null,
						DEFAULT_RETRY);
				ret.addAll(Scheduling.getSchedulings(results));
				tempLastSchedulingDate = null;
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			// The scheduling cache is cleared whether or not the request succeeded, so the next
			// getSchedulings asks the service.
			emptySchedulingHash();
			return ret;
		}

		/**
		 * Update schedulings.
		 * 
		 * @param schedulings
		 *            the schedulings
		 * @return the schedulings
		 */
		public List<Scheduling> updateSchedulings(List<Scheduling> schedulings) {
			List<Scheduling> ret = new ArrayList<Scheduling>();
			try {
				// Same batch method as addSchedulings, but the entries sit under updateSchedulings
				// and each carries the scheduling's id.
				String METHOD_NAME = "batchSchedulings";
				String SOAP_ACTION = METHOD_NAME;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty(contextProperty, ContentManager.CONTEXT);
				request.addProperty(usernameProperty, getCurrentUser()
						.getName());
				request.addProperty(passwordProperty, getCurrentUser()
						.getPassword());

				SoapObject updateSchedulings = new SoapObject(NAMESPACE,
						METHOD_NAME);
				for (int i = 0; i < schedulings.size(); i++) {
					Scheduling item = schedulings.get(i);
					SoapObject scheduling = new SoapObject(NAMESPACE,
							METHOD_NAME);
					scheduling.addProperty("id", item.getId());
					scheduling.addProperty("channelId", item.getChannelId());
					scheduling.addProperty("title", item.getTitle());
					scheduling.addProperty("description", item.getDescription());
					scheduling.addProperty("startDate", item.getStartDate());
					scheduling.addProperty("duration", item.getDuration());
					updateSchedulings.addProperty("scheduling", scheduling);
				}
				request.addProperty("updateSchedulings", updateSchedulings);

				SoapObject results = soapCall(request, URL, SOAP_ACTION, null,
						DEFAULT_RETRY);
				ret.addAll(Scheduling.getSchedulings(results));
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			emptySchedulingHash();
			return ret;
		}

		/**
		 * Delete schedulings.
		 * 
		 * @param schedulings
		 *            the schedulings
		 * @return the schedulings
		 */
		public ArrayList<Scheduling> deleteSchedulings(
				ArrayList<Scheduling> schedulings) {
			ArrayList<Scheduling> ret = new ArrayList<Scheduling>();
			try {
				String METHOD_NAME = "batchSchedulings";
				String SOAP_ACTION = METHOD_NAME;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty(contextProperty, ContentManager.CONTEXT);
				request.addProperty(usernameProperty, getCurrentUser()
						.getName());
				request.addProperty(passwordProperty, getCurrentUser()
						.getPassword());
				// Each scheduling to remove is sent as a repeated removeSchedulingId property.
				for (int i = 0; i < schedulings.size(); i++) {
					request.addProperty("removeSchedulingId", schedulings
							.get(i).getId());
				}

				SoapObject results = soapCall(request, URL, SOAP_ACTION, null,
						DEFAULT_RETRY);
				ret.addAll(Scheduling.getSchedulings(results));
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			emptySchedulingHash();
			return ret;
		}
	}

	/**
	 * The Class SubscriberService.
	 */
	public class SubscriberService {

		/** The Constant NAMESPACE. */
		private static final String NAMESPACE = "http://ws.tvprovider.example/iptv/ws/subscriber/v1_0/";

		/** The Constant URL. */
		private static final String URL = SUBSCRIBER_SERVICE_URL;

		/**
		 * Gets the channels.
		 * 
		 * @return the channels
		 */
		public List<Channel> getChannels() {
			// Five attempts, saving the result, with no error listener.
			return getChannels(DEFAULT_RETRY, true, null);
		}

		/**
		 * Gets the channels.
		 * 
		 * @return the channels
		 */
		public List<Channel> getChannels(int retryCount,
				View.OnClickListener listener) {
			// Saves the result; the listener decides how authorization errors and the dialog's
			// button behave.
			return getChannels(retryCount, true, listener);
		}

		/**
		 * Gets the channels, storing them when bSave is set.
		 * 
		 * @return the channels
		 */
		public List<Channel> getChannels(int retryCount, boolean bSave,
				View.OnClickListener listener) {
			// Sends no request while no account name is set, returning an empty list.
			List<Channel> ret = new ArrayList<Channel>();
			if (getCurrentUser().getName() != null
					&& getCurrentUser().getName().length() != 0) {
				try {
					String METHOD_NAME = "getChannels";
					String SOAP_ACTION = METHOD_NAME;
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					request.addProperty(contextProperty, ContentManager.CONTEXT);
					request.addProperty(usernameProperty, getCurrentUser()
							.getName());
					request.addProperty(passwordProperty, getCurrentUser()
							.getPassword());

					// An exception before parsing leaves the list empty.
					SoapObject results = soapCall(request, URL, SOAP_ACTION,
							listener, retryCount);
					ret.addAll(Channel.getChannels(results));
					// Only a non-empty result is saved; it becomes the channel cache itself and
					// replaces the account's rows, so an empty reply keeps the old channels.
					if (bSave && ret.size() > 0) {
						storeChannelsInHash(ret);
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
			return ret;
		}
	}

}
