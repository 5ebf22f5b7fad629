/*
 * Tests the Friends screen and the user search reached from it, each test starting from the home
 * tab after login. openFriends goes through the home tab's menu popup and setMenu through the
 * Friends screen's own popup. Both read the latest popup Robolectric recorded, so the click that
 * opens a popup must come before the read. Changes made in the UI are checked against the server's
 * data (friend IDs, requests, messages), and rawService replaces a service's reply where an error
 * path is needed.
 */
package com.neusoft.MainCtrl.Friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppTestBase;
import com.neusoft.Login.Login;
import com.neusoft.MainCtrl.MainCtrl;

/** Friends: the list (SID 7), removing (SID 24), searching users (SID 22) and asking one (SID 23). */
public class FriendsTest extends AppTestBase {

	/**
	 * Each test sets this field before openFriends runs, since openFriends clicks through it.
	 */
	private MainCtrl home;

	/** The home tab's menu item 好友 opens Friends, which loads the list. */
	private Friends openFriends() {
		home.findViewById(R.id.btMy).performClick();
		// The check covers both a closed popup and a showing popup of another kind, because
		// getLatestPopupWindow returns whatever popup appeared last.
		if (!popup().isShowing() || popup().getContentView().findViewById(R.id.lHaoyou) == null) {
			home.findViewById(R.id.btMy).performClick(); // the first click closed the menu left open
		}
		popup().getContentView().findViewById(R.id.lHaoyou).performClick();
		Friends friends = next(home);
		// A load ends either in the empty label or in rows, so waiting for either covers both a
		// seeded account and one emptied earlier in the test.
		waitFor(() -> friends.findViewById(R.id.txtMsgLabel).getVisibility() == View.VISIBLE
				|| list(friends).getCount() > 0);
		return friends;
	}

	private static PopupWindow popup() {
		// This returns the popup shown most recently in the application, so it reads the menu
		// opened by the preceding click.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The set button's popup entry lAdd or lDel. */
	private static void setMenu(Friends friends, int id) {
		// The popup has to be opened by btSet first, and the given id then picks lAdd or lDel
		// inside it.
		friends.findViewById(R.id.btSet).performClick();
		popup().getContentView().findViewById(id).performClick();
	}

	private static ListView list(Friends friends) {
		return (ListView) friends.findViewById(R.id.listView1);
	}

	@Test
	public void listsFriendsRemovesThemAndShowsTheEmptyLabel() {
		home = home();
		Friends friends = openFriends();
		ListView list = list(friends);
		assertEquals(View.GONE, friends.findViewById(R.id.txtMsgLabel).getVisibility());
		// The seeded account has two friends in this order. Each row's picture is checked by the
		// drawable resource its bitmap was made from.
		assertEquals(List.of("娜娜", "强哥"), texts(list, R.id.txtname));
		View nana = row(list, 0);
		assertEquals("13800138002", text(nana, R.id.txtnum));
		assertEquals(R.drawable.pic_women, picture(nana));
		assertEquals(R.drawable.pic_men, picture(row(list, 1)));
		assertEquals(View.GONE, nana.findViewById(R.id.btcheck).getVisibility());

		// lDel turns on delete mode, which shows each row's btcheck. The row is fetched again
		// after the mode change instead of reusing the earlier view.
		setMenu(friends, R.id.lDel);
		nana = row(list, 0);
		assertEquals(View.VISIBLE, nana.findViewById(R.id.btcheck).getVisibility());
		nana.findViewById(R.id.btcheck).performClick();
		assertEquals("您确定解除好友关系吗？", alertText());
		pressAlertOk();
		// Both sides of the friendship are checked: PHONE keeps only 1003, and the removed friend
		// no longer lists PHONE's user ID. This shows the relation was removed on the server, not
		// just hidden in the list.
		waitFor(() -> list.getCount() == 1);
		assertEquals(List.of("强哥"), texts(list, R.id.txtname));
		assertEquals(List.of("1003"), server.data().friendIds(PHONE));
		assertFalse(server.data().friendIds("13800138002").contains(server.data().userId(PHONE)));

		row(list, 0).findViewById(R.id.btcheck).performClick();
		pressAlertOk();
		waitFor(() -> list.getCount() == 0);
		assertTrue(server.data().friendIds(PHONE).isEmpty());

		// Leaving and reopening forces a fresh load, which with no friends shows the label and
		// hides the list.
		friends.findViewById(R.id.btBack).performClick();
		Friends again = openFriends();
		TextView label = (TextView) again.findViewById(R.id.txtMsgLabel);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("当前您还没有好友", label.getText().toString());
		assertEquals(View.GONE, list(again).getVisibility());
	}

	/** An error code in the reply is shown: a timed-out login leads to Login. */
	@Test
	public void anErrorReplyIsShown() throws Exception {
		home = home();
		// SID 7 now answers with only result code 0404. menu opens the entry without openFriends'
		// wait, since the reply brings an alert rather than rows or the label.
		rawService("SID: 7\r\nResult-Code: 0404\r\n");
		menu(home, R.id.lHaoyou);
		Friends friends = next(home);
		assertEquals("用户登录已超时，需要重新登录！", alertText());
		pressAlertOk();
		assertTrue(friends.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
	}

	private static int picture(View row) {
		ImageView image = (ImageView) row.findViewById(R.id.imge);
		// This reads the resource ID Robolectric recorded for the bitmap, so the men's and women's
		// pictures are told apart without comparing pixels.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/** 添加 opens the search in the user's own city; empty nickname and no row checked are refused. */
	@Test
	public void searchesByNicknameInTheCityAndAsksOne() throws Exception {
		home = home();
		Friends friends = openFriends();
		setMenu(friends, R.id.lAdd);
		CarFriendsAllSearch search = next(friends);
		// The city spinner only gets a selection once the province is set, so a selected city
		// means both are ready. The user's own province and city come preselected.
		waitFor(() -> ((Spinner) search.findViewById(R.id.btcity)).getSelectedItem() != null);
		assertEquals("北京", ((Spinner) search.findViewById(R.id.btprovince)).getSelectedItem());
		assertEquals("北京市", ((Spinner) search.findViewById(R.id.btcity)).getSelectedItem());

		search.findViewById(R.id.bt_search).performClick();
		// A search with an empty nickname is answered with an alert before any list appears.
		assertEquals("昵称不能为空!", alertText());
		pressAlertOk();

		// a nickname with a space is sent encoded, and the search ends (no one has it)
		((EditText) search.findViewById(R.id.edittext)).setText("小 宇");
		search.findViewById(R.id.bt_search).performClick();
		// The wait dialog is taken right after the click, and its closing marks the end of the
		// request for the spaced nickname.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !wait.isShowing());

		// 小宇 lives in Beijing, 小刘 in Shanghai: only the first is found.
		((EditText) search.findViewById(R.id.edittext)).setText("小");
		search.findViewById(R.id.bt_search).performClick();
		ListView list = (ListView) search.findViewById(R.id.xListView);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(List.of("小宇"), texts(list, R.id.txtname));
		assertEquals("13800138005", text(row(list, 0), R.id.txtnum));

		// OK with no row checked is refused, and the empty friendRequests shows that nothing was
		// sent.
		search.findViewById(R.id.btOK).performClick();
		assertEquals("请勾选要申请添加的好友", alertText());
		pressAlertOk();
		assertTrue(server.data().friendRequests().isEmpty());

		// Clicking the row checks it. The request records PHONE's user ID as From and 1005 as To,
		// and the asked user also gets a type 13 message built from the asker's nickname.
		row(list, 0).performClick();
		search.findViewById(R.id.btOK).performClick();
		assertEquals("申请好友成功", alertText());
		JSONObject request = server.data().friendRequests().get(0);
		assertEquals(server.data().userId(PHONE), request.getString("From"));
		assertEquals("1005", request.getString("To"));
		JSONObject message = server.data().messages("13800138005").get(0);
		assertEquals("13", message.getString("Type"));
		assertEquals("老张申请添加您为好友", message.getString("Content"));
	}

	/** Another province and city are searched 20 users a page; the footer loads the rest. */
	@Test
	public void searchPagesThroughTheChosenCity() {
		home = home();
		Friends friends = openFriends();
		setMenu(friends, R.id.lAdd);
		CarFriendsAllSearch search = next(friends);
		Spinner province = (Spinner) search.findViewById(R.id.btprovince);
		Spinner city = (Spinner) search.findViewById(R.id.btcity);
		waitFor(() -> city.getSelectedItem() != null);
		// Position 1 of the province spinner replaces the city list, and the wait holds until that
		// province's city is the one selected.
		province.setSelection(1);
		waitFor(() -> "天津市".equals(city.getSelectedItem()));

		((EditText) search.findViewById(R.id.edittext)).setText("车友");
		search.findViewById(R.id.bt_search).performClick();
		ListView list = (ListView) search.findViewById(R.id.xListView);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		List<String> shown = texts(list, R.id.txtname);
		// The chosen city has 21 matching users, so the first page holds 20 and the footer adds
		// the 21st. A second footer press finds nothing more and hides the footer.
		assertEquals(20, shown.size());
		assertEquals("津门车友01", shown.get(0));
		assertEquals("津门车友20", shown.get(19));

		View footer = footer(list);
		footer.performClick();
		waitFor(() -> texts(list, R.id.txtname).size() == 21);
		assertEquals("津门车友21", texts(list, R.id.txtname).get(20));
		footer.performClick();
		waitFor(() -> footer.getVisibility() == View.GONE);
		assertEquals(21, texts(list, R.id.txtname).size());
	}
}
