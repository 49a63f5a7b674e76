/*
 * Robolectric tests for the contacts picker screen, fed by PhoneBook, a content provider
 * registered under the contacts authority that answers every query with the static rows set in
 * setUp. The tests check the grouped, pinyin-ordered list and the side bar's scrolling, then dial
 * by tapping a name. names and tap locate a row by the name it displays, and awaitCall waits for
 * the activity's next started intent and requires it to be a call. Each test gets its Backend from
 * backend() in setUp and seeds it through TestSupport helpers such as trial and paidNumber.
 */
package com.calsanex.xhb;

import static com.calsanex.xhb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calsanex.xhb.activity.GetContactsActivity;
import com.calsanex.xhb.bean.ContactsDataBean;
import com.calsanex.xhb.util.PinyinComparator;
import com.calsanex.xhb.util.SlideBar;
import com.calsanex.xhb.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Created in setUp; tests seed lines in it and afterwards read its bindings and lines.
     */
    private Backend backend;

    /** The phone book: name and number rows, as the contacts provider answers them. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Rows returned by every query, each a display name and a number. They are static so a
         * test can replace them before the activity is built, as emptyPhoneBookShowsAnEmptyList
         * does.
         */
        static String[][] rows = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection, arguments and sort order are ignored. The cursor always has
            // the name and number columns with rows in array order, so any order the list shows
            // comes from the app's own sorting.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        backend = backend();
        // Both permissions are granted up front so the screen can read contacts and place calls
        // without a runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        // The names give several pinyin initials, one number written with spaces, a digit-only
        // name, and a Latin name.
        PhoneBook.rows = new String[][]{{"张三", "138 0013 8000"}, {"李四", "13900139000"}, {"123", "10086"}, {"Amy", "13600136000"}, {"王五", "13700137000"}};
    }

    private static GetContactsActivity contacts() {
        return Robolectric.buildActivity(GetContactsActivity.class).setup().get();
    }

    /**
     * Reads every adapter item, letter header rows included, as a ContactsDataBean and collects
     * its name, giving the list exactly as displayed.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ContactsDataBean) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void tap(ListView list, String name) {
        // The name must be shown in the list. Its position comes from the displayed order, and the
        // same value is passed as both position and id.
        int position = names(list).indexOf(name);
        // A fresh row view is built from the adapter because performItemClick needs a view, and
        // the list is not laid out in these tests.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Intent awaitCall(GetContactsActivity contacts) {
        // A one-element array holds the result because the lambda can only capture effectively
        // final locals.
        Intent[] started = new Intent[1];
        // Polls until the activity has started an intent, keeping the first one found.
        await(() -> (started[0] = nextStarted(contacts)) != null);
        assertEquals(Intent.ACTION_CALL, started[0].getAction());
        return started[0];
    }

    @Test
    public void contactsSortByPinyinUnderLettersAndTheSlideBarJumps() {
        GetContactsActivity contacts = contacts();
        ListView list = contacts.findViewById(R.id.listview);
        // A header row precedes each group, and each Chinese name sits under the initial of its
        // pinyin. The digit-only name comes last, under #.
        assertEquals(List.of("A", "Amy", "L", "李四", "W", "王五", "Z", "张三", "#", "123"), names(list));
        // Two names that both fall under # compare as equal, so the comparator does not decide
        // their order.
        assertEquals(0, new PinyinComparator().compare(new ContactsDataBean("123", "10086", 1), new ContactsDataBean("456", "10010", 1)));
        SlideBar bar = contacts.findViewById(R.id.slidebar);
        // The bar is given a 30 by 270 size so a touch coordinate can be mapped onto its letters.
        bar.layout(0, 0, 30, 270);
        long now = SystemClock.uptimeMillis();
        // A press at y=115 on the 270-pixel bar is expected to select L, whose header sits at list
        // position 2, after A and Amy.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 15, 115, 0));
        // Runs what the touch posted to the main looper before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out the list at 1080 by 100 lets the pending selection take effect,
        // so getFirstVisiblePosition reports it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
        assertEquals(2, list.getFirstVisiblePosition());
    }

    @Test
    public void tappingAContactDialsThroughTheMiddleNumber() {
        // With a trial line and one SIM, tapping goes straight to a call without a card dialog.
        trial(backend);
        sims(1);
        GetContactsActivity contacts = contacts();
        tap(contacts.findViewById(R.id.listview), "张三");
        Intent call = awaitCall(contacts);
        // The call goes to the trial number, not to the contact. The contact's number is saved
        // with its spaces stripped and bound to that number in the Backend.
        assertEquals("tel:17100000001", call.getDataString());
        assertEquals("13800138000", SpUtil.getInstance().getString("callPhoneNumber"));
        assertEquals("13800138000", backend.bindings.get("17100000001").a);
        // No alert dialog is left showing once the call has started.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void twoSimsAskForTheCardAndARefusalShowsTheServerMessage() {
        // freeUse 2 together with a stored paid number makes the screen dial through that paid
        // line.
        SpUtil.getInstance().putString("freeUse", "2");
        SpUtil.getInstance().putString("usePaySuccessTrumpet", paidNumber(backend, "17100000005", 60, 30));
        sims(2);
        GetContactsActivity contacts = contacts();
        tap(contacts.findViewById(R.id.listview), "李四");
        // With two SIMs a card chooser appears. Choosing the second card is expected to yield the
        // phone account handle whose id is sim1.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_card_two).performClick();
        Intent call = awaitCall(contacts);
        assertEquals("tel:17100000005", call.getDataString());
        assertEquals("sim1", ((PhoneAccountHandle) call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)).getId());
        // Setting the line's minutes to zero in the Backend makes the next dial request be
        // refused.
        backend.lines.get("17100000005").minutes = 0;
        tap(contacts.findViewById(R.id.listview), "李四");
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_card_one).performClick();
        // The refusal shows the server's message as a toast, and no alert dialog stays open.
        awaitToast("小号已过期或通话时长已用完");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void emptyPhoneBookShowsAnEmptyList() {
        // With no rows the adapter has no items, not even letter headers.
        PhoneBook.rows = new String[][]{};
        GetContactsActivity contacts = contacts();
        assertEquals(0, ((ListView) contacts.findViewById(R.id.listview)).getAdapter().getCount());
    }
}
