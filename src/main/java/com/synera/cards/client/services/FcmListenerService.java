/*
 * Receives push messages and turns each one into local work: data messages that carry a "command"
 * key are dispatched on that string to store updates, in-app broadcasts, a started activity or a
 * system notification, while messages without a command but with a notification payload become a
 * link notification. Most per-card notifications first pass shouldNotify, which checks the
 * restricted-card setting, the card's stored noti/mnoti options in CardProvider, and then
 * hasAccountToken. The "store" command passes this service to a CardLoadTask, and the service
 * implements CardLoadTask.CardActionListener; its onCardAction posts the resulting notification
 * under the same shouldNotify rule.
 */
package com.synera.cards.client.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.cards.screens.HelpDeskFragment;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.BookingActivity;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.InformationActivity;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.TestCommentActivity;
import com.synera.cards.client.UpdateActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.coral.R;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;
import app.task.BundleApiTask;
import app.task.CardLoadTask;

import java.util.Locale;
import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService implements BundleApiTask.TaskCallback, CardLoadTask.CardActionListener{

	private String logTag = "mymy intent gcm";
	/**
	 * Decides whether a notification for one card may be shown. The id is first given the "OL"
	 * prefix, so "123" and "OL123" are checked the same way. In restricted mode only the id from
	 * getRestrictedCardId passes. Next comes the first row of a LIKE match on card_id. A card that
	 * passes still needs hasAccountToken to return true.
	 */
	private boolean shouldNotify(String card_id) {
		if(!card_id.startsWith("OL")) {
			card_id = "OL"+card_id;
		}
		String currentId = AppUtils.getRestrictedCardId(this);
		Log.d("mymy current id",currentId+";");
		if(AppUtils.isRestricted(getApplicationContext()) && (currentId ==null || !currentId.contentEquals(card_id))) {
			return false;
		}
		// check the card's notification option; a missing card or a failed query means notify
		boolean shouldShow = true;
		try {
			Cursor existing_card = getContentResolver().query(CardProvider.cardsUri, new String[]{"noti","mnoti"}, "card_id like ? ",
					new String[]{card_id}, null);
			if(existing_card != null && existing_card.moveToFirst()) {
				int mnoti = existing_card.getInt(1);
				// mnoti picks the rule: 0 follows the card's own noti column (only 1 shows), 2
				// always shows, and any other value hides. Example: noti=0 with mnoti=0 hides, and
				// noti=0 with mnoti=2 shows.
				if(mnoti==0) {
					shouldShow = existing_card.getInt(0)==1;
				} else if(mnoti==2) {
					shouldShow = true;
				} else {
					shouldShow = false;
				}
			}
		} catch (Exception ignored) {
		}

		if (shouldShow){
			return hasAccountToken(card_id);
		}

		return false;

	}


	/**
	 * Returns true only when the restricted-card check passes and the first account of type
	 * R.string.account_type has a non-null "token" user-data entry; with no such account it
	 * returns false. It does not add the "OL" prefix, so a direct caller such as use_point_confirm
	 * is compared with the id exactly as it was received.
	 */
	private boolean hasAccountToken(String card_id) {
		String currentId = AppUtils.getRestrictedCardId(this);
		Log.d("mymy current id",currentId+";");
		if(AppUtils.isRestricted(getApplicationContext()) && (currentId ==null || !currentId.contentEquals(card_id))) {
			return false;
		}
		boolean hasToken = false;
		AccountManager accountManager =  AccountManager.get(FcmListenerService.this);
		Account[] accounts = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
		if(accounts.length > 0) {
			Account account = accounts[0];
			hasToken = account!=null && accountManager.getUserData(account, "token")!=null;
		}
		return hasToken;
	}

	/**
	 * Opens MycardsActivity when tapped. It does not call shouldNotify, so card options and
	 * restriction are not checked here.
	 */
	private void notifyPaymentFailed(String card_id, String msg) {
		Intent notificationIntent = new Intent(FcmListenerService.this, MycardsActivity.class);
		AppUtils.showNotification(FcmListenerService.this,card_id, msg, notificationIntent, CardHomeActivity.class);
	}

	/**
	 * Posts the notification for a finished card load, gated by shouldNotify. When needAuth is set
	 * the notification opens CardHomeActivity with tab 9 for the card; otherwise it opens
	 * InformationActivity and passes saveImage as "flag".
	 */
	@Override
	public void onCardAction(String cardId, boolean needAuth, boolean saveImage, String msg, OnlineCard oc) {
		if(shouldNotify(cardId)) {
			Intent notificationIntent;
			if(needAuth) {
				notificationIntent = new Intent(FcmListenerService.this, CardHomeActivity.class);
				notificationIntent.putExtra("card_id", cardId);
				notificationIntent.putExtra("tab_id", 9);
				notificationIntent.putExtra("onlinestatus",oc.onlineStatus);
				AppUtils.showNotification(FcmListenerService.this, cardId, msg, notificationIntent, CardHomeActivity.class);
			} else {
				notificationIntent = new Intent(FcmListenerService.this, InformationActivity.class);
				notificationIntent.putExtra("cardid", cardId);
				notificationIntent.putExtra("flag", saveImage);
				if(oc!=null) {
					notificationIntent.putExtra("onlinestatus",oc.onlineStatus);
				}
				AppUtils.showNotification(FcmListenerService.this, cardId, msg, notificationIntent, CardHomeActivity.class);
			}
		}
	}

	@Override
	public void onAttatchAgain() {

	}

	/**
	 * Data messages are first logged as " key => value;" pairs. After that the "command" value
	 * selects one branch by exact string match, and a command with no matching branch does
	 * nothing. The notification payload is read only when the data has no "command" key.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String,String> datas = message.getData();

		if(datas!=null) {
			StringBuilder msgData = new StringBuilder();
			for(Map.Entry<String, String> entry: datas.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				msgData.append(" ").append(key).append(" => ");
				msgData.append(value).append(";");
			}
			msgData.append(" }");
			Log.d("mymy gcm receive", msgData.toString());
			String title = datas.get("msg");

			Log.i(logTag, "Received: " + title);
		}

		if (datas != null && datas.containsKey("command")) {
			String command = datas.get("command");
			if(command!=null) {
				Log.d("mymy gcm command", command);
				if(command.contentEquals("subscribecard")) {
					// try to cancel alarm
					Intent paymentIntent = new Intent(this, PaymentReceiver.class);
					// The PendingIntent is rebuilt with the same receiver class, request code 0
					// and no extras, so it matches an alarm set with an equal intent and
					// AlarmManager.cancel removes it.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, paymentIntent, 0);
					AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarms.cancel(pendingIntent);

					String msg = datas.get("msg");
					String payment_id = datas.get("id");
					String prog_demiss = datas.get("code");
					String status = datas.get("status");

					// On "OK" the paid card becomes the session's card as "OL"+id. Its online-card
					// row is queried before removeCard runs, then records are synced and
					// "progress_demiss" and "sms_success" are broadcast.
					if(status.contentEquals("OK")) {
						Log.d("mymy sms broadcast","yoyo:"+ payment_id);
						SessionStore mSessionStore = new SessionStore(this, Urls.CLIENT_JSON_URL);
						mSessionStore.setCardId("OL"+payment_id);

						Cursor existing_card = getContentResolver().query(CardProvider.cardsOnlineUri, new String[]{"name", "created", "expired", "price"}, "_id LIKE ?",
								new String[]{"OL"+payment_id}, null);

						mSessionStore.close();
						String[] ids = mSessionStore.getCardIds();
						if(ids!=null && ids.length>0) {
							// sync page by page until a page comes back with fewer than 10 records
							int count = 10, i=0;
							// Example: if the pages return 10, 10 and 4 records, syncRecords is
							// called with offsets 0, 10 and 20 and the loop ends with i = 24. A
							// first call that returns 0 stops the loop at once.
							while(count>=10) {
								count = mSessionStore.syncRecords("0",i);
								i += count;
							}
						}
						mSessionStore.removeCard(payment_id);

						AppUtils.sendBroadcast(FcmListenerService.this, "progress_demiss", msg);
						AppUtils.sendBroadcast(FcmListenerService.this, "sms_success", prog_demiss);

						// moveToNext on a new cursor moves to its first row, so the notification
						// is posted only if the paid card was found. The period shown runs from
						// the current time in seconds to the stored "expired" value (column 2), in
						// the device locale; column 3 is the price.
						if (existing_card != null && existing_card.moveToNext()) {
							Locale loc = getResources().getConfiguration().locale;
							String msg_text = "แจ้งชำระเงินทาง SMS ค่าสมาชิก Demo Wallet: " + existing_card.getString(0) + " (" + AppUtils.formatDate((int) (System.currentTimeMillis() / 1000), loc) +" - "+ AppUtils.formatDate(existing_card.getInt(2), loc) +") "
									+existing_card.getString(3)
									+" บาท ";

							String cardIdString = "OL" + payment_id;
							Intent notificationIntent = new Intent(FcmListenerService.this, InformationActivity.class);
							Log.d("mymy noti cardId", cardIdString);
							Log.d("mymy noti msg", msg_text);
							notificationIntent.putExtra("cardid",cardIdString);
							// The notification is keyed by the raw payment id, while the activity
							// receives the prefixed card id.
							AppUtils.showNotification(FcmListenerService.this, payment_id, msg_text, notificationIntent, InformationActivity.class);
						}
					} else {
						// Any status other than "OK" marks the payment failed, posts a failure
						// notification and broadcasts "sms_fail" with the code.
						Log.d("mymy sms broadcast","yoyo:"+ payment_id);
						SessionStore mSessionStore = new SessionStore(this, Urls.BASE_URL);
						mSessionStore.markFailed(payment_id);
						notifyPaymentFailed(payment_id, "payment: "+payment_id+" Failed");
						AppUtils.sendBroadcast(FcmListenerService.this, "progress_demiss", msg);
						AppUtils.sendBroadcast(FcmListenerService.this, "sms_fail", prog_demiss);

					}
				} else if(command.contentEquals("ignoresubscribe")) {
					// Same handling as a failed subscribecard, except that no alarm is cancelled
					// and no "sms_fail" broadcast is sent.
					String msg = datas.get("msg");
					String payment_id = datas.get("id");
					Log.d("mymy sms broadcast","yoyo:"+ payment_id);
					SessionStore mSessionStore = new SessionStore(this, Urls.BASE_URL);
					mSessionStore.markFailed(payment_id);
					notifyPaymentFailed(payment_id, "payment: "+payment_id+" Failed");
					AppUtils.sendBroadcast(FcmListenerService.this, "progress_demiss", msg);
				}
				else if(command.contentEquals("alert")) {
					String msg = datas.get("msg");
					String cardid = datas.get("id");

					if(shouldNotify(cardid)) {
						Intent notificationIntent = new Intent(FcmListenerService.this, InformationActivity.class);
						notificationIntent.putExtra("cardid",cardid);
						notificationIntent.putExtra("flag", true);
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, InformationActivity.class);
					}
				} else if(command.contentEquals("helpdesk")) {
					String msg = datas.get("msg");
					String cardid = datas.get("id");

					// The helpdesk entry is reset, "updatehelpdesk" is broadcast and the
					// HelpDeskFragment cache is cleared even when shouldNotify refuses the
					// notification.
					SessionStore mSessionStore = new SessionStore(this, Urls.BASE_URL);
					mSessionStore.updateHelpdesk(cardid, 0L);
					AppUtils.sendBroadcast(FcmListenerService.this, "updatehelpdesk", msg);
					if(shouldNotify(cardid)) {
						Intent notificationIntent = new Intent(FcmListenerService.this, HelpdeskList.class);
						notificationIntent.putExtra("card_id", cardid);
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, CardHomeActivity.class);
					}
					HelpDeskFragment.clearCache();
				} else if(command.contentEquals("magic")) {
					notifyPaymentFailed("", "Alert dev@mail.example here!");
				} else if (command.contentEquals("feed")) {
					// Coupons are cleared for every feed message, but "updatecoupon" is marked
					// only when the notification is shown.
					SessionStore mSessionStore = new SessionStore(this, Urls.BASE_URL);
					mSessionStore.clearCoupons();

					String msg = datas.get("msg");
					String cardid = datas.get("id");
					Intent notificationIntent = new Intent(FcmListenerService.this, WebActivity.class);
					notificationIntent.putExtra("extra.id",cardid);
					notificationIntent.putExtra("extra.view",7);
					if(shouldNotify(cardid)) {
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, WebActivity.class);
						AppUtils.markUpdated(FcmListenerService.this, "updatecoupon");
					}
				}
				else if (command.contentEquals("credits")) {
					String msg = datas.get("msg");
					String cardid = datas.get("id");
					String orderid = datas.get("obj_id");
					if(shouldNotify(cardid)) {
						Intent notificationIntent = new Intent(FcmListenerService.this, WebActivity.class);
						notificationIntent.putExtra("extra.id",cardid);
						notificationIntent.putExtra("extra.view",6);
						notificationIntent.putExtra("extra.detail_id", orderid);
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, WebActivity.class);
					}
					// Unlike feed, "updatecredit" is marked whether or not the notification was
					// shown.
					AppUtils.markUpdated(FcmListenerService.this, "updatecredit");
				} else if(command.contentEquals("level")) {
					// Handled the same way as "alert".
					String msg = datas.get("msg");
					String cardid = datas.get("id");

					if(shouldNotify(cardid)) {
						Intent notificationIntent = new Intent(FcmListenerService.this, InformationActivity.class);
						notificationIntent.putExtra("cardid",cardid);
						notificationIntent.putExtra("flag", true);
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, InformationActivity.class);
					}
				} else if(command.contentEquals("got_point") || command.contentEquals("point")) {
					// "got_point" and "point" share this branch, and "updatepoint" is marked in
					// both cases, even when no notification is shown.
					String msg = datas.get("msg");
					String cardid = datas.get("id");
					if(shouldNotify(cardid)) {
						Intent notificationIntent = new Intent(FcmListenerService.this, WebActivity.class);
						notificationIntent.putExtra("extra.id",cardid);
						notificationIntent.putExtra("extra.view",4);
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, CardHomeActivity.class);
					}
					AppUtils.markUpdated(FcmListenerService.this, "updatepoint");
				}
				else if(command.contentEquals("use_point_confirm")) {
					Log.d("mymy uuid myuuid", SessionStore.getUuid(FcmListenerService.this));
					String idToken = datas.get("tid");
					String cardId = datas.get("id");
					String points = datas.get("point");
					String remark = datas.get("remark");

					// The point screen asks the user (Yes/No) with the request's points, tid and remark.
					Intent notificationIntent = new Intent(FcmListenerService.this, PointList.class);
					notificationIntent.putExtra("card_id",cardId);
					notificationIntent.putExtra("confirm",points);
					notificationIntent.putExtra("tid",idToken);
					notificationIntent.putExtra("remark",remark);
					// Started from the service, so it needs a task of its own.
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The "confirm_point" broadcast is always sent, and only receivers whose
					// filter lists the R.string.account_authority category match it. The PointList
					// screen is started only when hasAccountToken passes, which skips the
					// noti/mnoti options that shouldNotify would apply.
					Intent intent = new Intent();
					intent.setAction("confirm_point");
					intent.putExtra("point", points);
					intent.putExtra("remark",remark);
					intent.addCategory(getString(R.string.account_authority));
					Log.d("mymy send action","confirm_point"+";"+getString(R.string.account_authority));
					sendBroadcast(intent);
					if(hasAccountToken(cardId)) {
						startActivity(notificationIntent);
					}
				}
				else if (command.contentEquals("used_point")) {
					String cardid = datas.get("id");
					if(shouldNotify(cardid)) {
						String msg = datas.get("msg");
						Intent notificationIntent = new Intent(FcmListenerService.this, WebActivity.class);
						notificationIntent.putExtra("extra.id", cardid);
						notificationIntent.putExtra("extra.view", 4);
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, CardHomeActivity.class);
					}
					AppUtils.markUpdated(FcmListenerService.this, "updatepoint");
				} else if (command.contentEquals("booking")) {
					String cardid = datas.get("id");
					String orderid = datas.get("obj_id");
					if(shouldNotify(cardid)) {
						// shouldNotify sees the id as received, then String.replace drops every
						// "OL" in it, so "OL123" becomes "123" for the intent and the
						// notification.
						cardid = cardid.replace("OL", "");
						Intent notificationIntent = new Intent(FcmListenerService.this, WebActivity.class);
						notificationIntent.putExtra("extra.view",1);
						notificationIntent.putExtra("extra.detail_id", orderid);
						notificationIntent.putExtra("extra.id",cardid);
						String msg = datas.get("msg");
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, BookingActivity.class);
					}
				} else if (command.contentEquals("use_point_cancel")) {
					String tid = datas.get("tid");
					// Only sends a broadcast; no notification is posted and no stored state
					// changes.
					AppUtils.sendBroadcast(FcmListenerService.this, "dismiss_point", tid);
				}
				else if (command.contentEquals("subscribe_by_merchant")) {
					SessionStore mSessionStore = new SessionStore(FcmListenerService.this, Urls.CLIENT_JSON_URL);
					// The card is removed by the id exactly as received, and nothing is shown.
					mSessionStore.removeCard(datas.get("id"));
					mSessionStore.close();
				} else if (command.contentEquals("shop_order")) {
					String cardid = datas.get("id");
					String orderid = datas.get("obj_id");
					// The prefix is stripped before shouldNotify, which adds it back for its own
					// lookup, so "OL55" and "55" get the same check while the intent carries "55".
					cardid = cardid.replace("OL", "");
					Intent notificationIntent = new Intent(FcmListenerService.this, WebActivity.class);
					notificationIntent.putExtra("extra.view", 3);
					notificationIntent.putExtra("extra.detail_id", orderid);
					notificationIntent.putExtra("extra.id", cardid);
					String msg = datas.get("msg");
					if(shouldNotify(cardid)) {
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, WebActivity.class);
					}

				}
				else if (command.contentEquals("use_coupon")) {
					// nothing to do for this command
				} else if(command.contentEquals("store")) {

					// store reload task
					String msg = datas.get("msg");
					// This command reads the card id from "obj_id", not "id". Because this service
					// is passed as the task's first argument, any notification comes later through
					// onCardAction.
					String cardid = datas.get("obj_id");
					(new CardLoadTask(this,cardid,true, msg)).execute(0);

				} else if(command.contentEquals("post")) {
					// show comment
					String cardid = datas.get("id");
					String msg = datas.get("msg");
					String comment_id = datas.get("pid");
					if(shouldNotify(cardid)) {
						Intent notificationIntent = new Intent(FcmListenerService.this, TestCommentActivity.class);
						// The comment screen receives the post id from "pid" and an empty card
						// name.
						notificationIntent.putExtra("pid", comment_id);
						notificationIntent.putExtra("cardname", "");
						notificationIntent.putExtra("showkeyarg", true);
						notificationIntent.putExtra("cardid", cardid);

						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, CardHomeActivity.class);
					}
				}
				else if (command.contentEquals("coupon")) {
					String cardid = datas.get("id");
					String orderid = datas.get("obj_id");
					cardid = cardid.replace("OL", "");
					Intent notificationIntent = new Intent(FcmListenerService.this, WebActivity.class);
					notificationIntent.putExtra("extra.view", 2);
					notificationIntent.putExtra("extra.detail_id", orderid);
					notificationIntent.putExtra("extra.id", cardid);
					String msg = datas.get("msg");
					if(shouldNotify(cardid)) {
						AppUtils.showNotification(FcmListenerService.this, cardid, msg, notificationIntent, WebActivity.class);
					}
				}
				else if (command.contentEquals("news")) {
					// News and link messages do not call shouldNotify, so they are shown whatever
					// the card settings.
					Intent notificationIntent = new Intent(FcmListenerService.this, UpdateActivity.class);
					String msg = datas.get("msg");
					AppUtils.showNews(FcmListenerService.this, null, msg, notificationIntent, UpdateActivity.class, null, null);
				}
				else if (command.contentEquals("link")) {
					String msg = datas.get("msg");
					String title = datas.get("title");
					String link = datas.get("link");
					// Only this command takes its title from the data; the "link" value becomes
					// the ACTION_VIEW target.
					Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
					notificationIntent.setData(Uri.parse(link));
					AppUtils.showLink(FcmListenerService.this, null, msg, title, notificationIntent, null);
				}
			}
		} else if(message.getNotification()!=null) {
			// With a notification payload the target link is taken from the payload first, then
			// from the data "link" key, then from "url". If none is present, the notification is
			// shown without an intent.
			RemoteMessage.Notification notify = message.getNotification();
			String title = notify.getTitle();
			String msg = notify.getBody();
			Uri link = notify.getLink();

			if(link != null) {
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(link);
				AppUtils.showLink(FcmListenerService.this, null, msg, title, notificationIntent, null);
			} else {
				if(datas.containsKey("link")) {
					Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
					notificationIntent.setData(Uri.parse(datas.get("link")));
					AppUtils.showLink(FcmListenerService.this, null, msg, title, notificationIntent, null);
				} else if(datas.containsKey("url")) {
					Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
					notificationIntent.setData(Uri.parse(datas.get("url")));
					AppUtils.showLink(FcmListenerService.this, null, msg, title, notificationIntent, null);
				} else {
					AppUtils.showLink(FcmListenerService.this, null, msg, title, null, null);
				}
			}
		}
	}

	/**
	 * These interface callbacks do nothing here; onCardAction is the only one with an effect.
	 */
	@Override
	public void onProgressUpdate(Bundle progress) {

	}

	@Override
	public void createProgress() {

	}

	@Override
	public void dismisProgress() {

	}

	@Override
	public void onCardLoadFailed(String cardId, String action, ResultResponse result) {

	}

	@Override
	public void onAllFinished() {

	}

	@Override
	public void onCancelled() {

	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onPostExecute(Object o) {

	}
}
