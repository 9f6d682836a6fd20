/*
 * Drives a bot's one-to-one talk, and one room message, through the kinds of action the app
 * offers: menu postbacks, free text, date, time, year-month and location. Each test signs in,
 * opens the talk and waits for the bot's opening message. It then triggers an action, completes
 * the dialog or screen that action raises, and waits for the bot's reply in the talk. Two nested
 * classes replace device services this host lacks. FusedLocationAt feeds one position to the
 * location request. GeocoderAtTheFix, installed for a single test through Config, returns one
 * address for any coordinates.
 */
package com.pelsatix.messenger.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.muc.MucFragment;
import com.pelsatix.messenger.view.map.MapFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The bot's talk (stubs/server/data.json: helpbot): its menu and message actions send postbacks,
 * which the stand-in server records and answers in the talk with the action's data and the value
 * chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class BotTalkTest {

    @Test
    public void aMenuPostbackIsAnsweredByTheBot() throws Exception {
        MainActivity activity = openBotTalk();
        // A menu entry needs no input, so its postback data goes straight into the answer.
        tapText(activity, "Opening hours");
        assertAnswer(activity, "Received opening-hours");
    }

    @Test
    public void aTextActionAsksWithSendAndCancel() throws Exception {
        MainActivity activity = openBotTalk();
        tapText(activity, "Leave a note");
        MaterialDialog dialog = shownInput();
        // Cancel is pressed first, to check that the dialog closes and the action can be opened
        // again afterwards.
        DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE).performClick();
        StubServer.waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());

        tapText(activity, "Leave a note");
        // The second tap must raise a new dialog, which shownInput returns once it is showing.
        MaterialDialog again = shownInput();
        Button send = DialogActionExtKt.getActionButton(again, WhichButton.POSITIVE);
        // The positive button carries the app's send label rather than a plain OK.
        assertEquals(activity.getString(R.string.button_send_message), send.getText().toString());
        // The text field is looked up by R.id.text inside the dialog's own view.
        again.<EditText>findViewById(R.id.text).setText("Back at three");
        send.performClick();
        // The answer echoes the typed text after its prefix.
        assertAnswer(activity, "Received Back at three");
    }

    @Test
    public void aDateActionSendsTheDayPickedFromItsInitialDate() throws Exception {
        MainActivity activity = openBotTalk();
        tapText(activity, "Pick a day");
        // confirm accepts the picker without changing it, so the answer carries the action's
        // initial value.
        confirm(DatePickerDialog.class);
        assertAnswer(activity, "Received pick-day: 2027-01-15");
    }

    @Test
    public void aTimeActionOpensTheTimePicker() throws Exception {
        MainActivity activity = openBotTalk();
        tapText(activity, "Pick a time");
        confirm(TimePickerDialog.class);
        assertAnswer(activity, "Received pick-time: 09:30");
    }

    @Test
    public void aYearMonthActionSendsTheMonth() throws Exception {
        MainActivity activity = openBotTalk();
        tapText(activity, "Pick a month");
        confirm(DatePickerDialog.class);
        // A year-month action also uses the date picker, but only the year and month reach the
        // answer.
        assertAnswer(activity, "Received pick-month: 2027-02");
    }

    @Test
    @Config(shadows = BotTalkTest.GeocoderAtTheFix.class)
    public void aLocationActionSendsTheDevicePositionPastTheMapScreen() throws Exception {
        MainActivity activity = openBotTalk();
        // The permission is granted on the application shadow before the tap, so the action goes
        // on to request the location.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location("fused");
        fix.setLatitude(35.681);
        fix.setLongitude(139.767);
        // The talk fragment's private locationClient field is replaced by reflection, so the
        // request reaches FusedLocationAt; the field name must match the fragment's own.
        ReflectionHelpers.setField(StubServer.current(activity), "locationClient", new FusedLocationAt(activity, fix));
        tapText(activity, "Send my location");
        // The map itself stays empty here (no Play services); its send item hands the fix back.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MapFragment);
        // The map screen's send item hands the position back to the talk, which then sends it.
        StubServer.clickMenu(activity, R.id.sendLocation);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        // The answer joins latitude and longitude with a comma, latitude first, using the values
        // set above.
        assertAnswer(activity, "Received send-location: 35.681,139.767");
    }

    @Test
    public void aRoomTimeActionSendsTheTimePickedFromItsInitialTime() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openTalk(activity, "Help Desk");
        // The room screen and the bot's question are both awaited, since the action belongs to
        // that message.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment
                && StubServer.messageText(activity, "When shall we meet?") != null);
        tapText(activity, "Meeting time");
        confirm(TimePickerDialog.class);
        // The bot answers in its own talk with the user.
        activity.onBackPressed();
        // Back leaves the room for the talk list, where the bot's talk is opened.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        StubServer.openTalk(activity, "Help Bot");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        assertAnswer(activity, "Received meeting-time: 14:45");
    }

    /**
     * Stands in for Play services' fused location provider, which this host lacks: each request
     * gets the one fix, delivered later on the main thread as the provider does.
     */
    private static final class FusedLocationAt extends FusedLocationProviderClient {
        /**
         * The single position handed to every request.
         */
        private final Location fix;

        FusedLocationAt(Context context, Location fix) {
            super(context);
            this.fix = fix;
        }

        /**
         * The result is posted to the main looper rather than delivered at once, so the caller's
         * request returns before its callback runs. The looper argument is not used.
         */
        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix))));
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            // Nothing was registered, so removal succeeds at once with nothing to undo.
            return Tasks.forResult(null);
        }
    }

    /** The device's geocoder, which on this host finds nothing: here it names one address in Tokyo. */
    @Implements(Geocoder.class)
    public static final class GeocoderAtTheFix {
        /**
         * Returns one address whatever maxResults is, so code reading the first result always
         * finds it.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.JAPAN);
            address.setAddressLine(0, "Japan, 100-0005 Tokyo, Chiyoda, Marunouchi 1");
            address.setCountryName("Japan");
            address.setCountryCode("JP");
            address.setPostalCode("100-0005");
            address.setAdminArea("Tokyo");
            address.setLocality("Chiyoda");
            // The address takes the queried coordinates, so it matches whatever position was asked
            // about.
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /**
     * Waiting for the bot's opening message as well makes sure the talk's actions exist before any
     * test taps them.
     */
    private static MainActivity openBotTalk() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openTalk(activity, "Help Bot");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment
                && StubServer.messageText(activity, "How can I help?") != null);
        return activity;
    }

    /** Taps the action or menu entry reading text once a second has passed (see StubServer.tap). */
    private static void tapText(MainActivity activity, String text) throws InterruptedException {
        // idleFor moves the main looper's clock forward instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StubServer.tapText(activity, text);
    }

    /** The input dialog on screen, once it shows both its buttons. */
    private static MaterialDialog shownInput() throws InterruptedException {
        // The latest dialog can be an older, dismissed one, so it must also be showing.
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE).isShown());
        return dialog;
    }

    /** Waits for the picker of the given type and accepts what it shows. */
    private static void confirm(Class<? extends Dialog> type) throws InterruptedException {
        // The type check skips any earlier dialog of another kind, and showing rules out a
        // dismissed picker of the same type.
        StubServer.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        // The type's simple name is the failure message if the wait ran out without the picker.
        assertTrue(type.getSimpleName(), type.isInstance(ShadowDialog.getLatestDialog()));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void assertAnswer(MainActivity activity, String answer) throws InterruptedException {
        // The answer arrives asynchronously, so the test polls until messageText finds a message
        // with that text before asserting.
        StubServer.waitFor(() -> StubServer.messageText(activity, answer) != null);
        assertNotNull(answer, StubServer.messageText(activity, answer));
    }
}
