/*
 * Keeps the client's safety-confirmation state and drives its server calls. A StanzaHandler
 * registered for XMPP headline messages flips the requested, confirmed, allAnswered and pending
 * flags when a confirmation or reset stanza arrives, while loadSubjects, getSafetyConfirmation and
 * sendAnswer call the REST service and map its JSON into view items. Device fixes reach
 * onLocationReceived through the LocationListener built here, are kept as decimal strings and may
 * be attached to an answer, with a delayed resend when no fix exists yet. Changes are reported by
 * posting a Runnable through the service locator that walks a listener list while holding that
 * list's lock.
 */
package com.pelsatix.messenger.service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService.AnswerRequest;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService.JsonChoiceData;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService.JsonLocation;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService.JsonQuestionData;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService.JsonSafetyConfirmationMode;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService.JsonSafetyQuestions;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService.JsonSafetySubject;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService.JsonSafetySubjectData;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.smack.model.extension.SafetyConfirmationStanza;
import com.pelsatix.messenger.smack.model.extension.SafetyResetStanza;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.safety.LocationItem;
import com.pelsatix.messenger.view.safety.SafetyAnswer;
import com.pelsatix.messenger.view.safety.SafetyChoice;
import com.pelsatix.messenger.view.safety.SafetyConfirmation;
import com.pelsatix.messenger.view.safety.SafetyGroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Stanza;

public final class SafetyConfirmationManager extends ServiceBase {

    private TaggedLogger logger = TaggedLogger.forClass(SafetyConfirmationManager.class);

    /**
     * Set true by a confirmation stanza or setRequested, and cleared by a reset stanza.
     */
    private boolean requested;

    private boolean confirmed;

    /**
     * Starts false; written by updateAllAnswered, by resets (true), by confirmation stanzas
     * (false) and by setAllAnswered.
     */
    private boolean allAnswered;

    /**
     * True after a reset stanza and false after a confirmation stanza; otherwise it changes only
     * through setPending.
     */
    private boolean pending = false;

    /**
     * Guarded by synchronizing on the list itself both when adding or removing and while
     * dispatching, so another thread that adds or removes waits until a dispatch loop finishes.
     */
    private final List<SafetyListener> listeners = new LinkedList<SafetyListener>();

    private final List<LocationCallback> locationCallbacks = new LinkedList<LocationCallback>();

    /**
     * Held only so stopLocationUpdates can unregister it; it and locationManager are supplied from
     * outside through their setters.
     */
    private LocationListener locationListener;

    private LocationManager locationManager;

    // Retrieved location.
    private volatile SafetyConfirmationRestService.Location location;

    // Input location for safety confirmation.
    private SafetyConfirmationRestService.Location inputLocation;

    private SafetyConfirmationRestService getRestService() {
        return getRestService(SafetyConfirmationRestService.class);
    }

    /**
     * After a reset, allAnswered is true and pending is true. Only onReset fires, not
     * onAllAnsweredChanged2 or onStatusChanged.
     */
    private void resetState() {
        // The flags are written before the post, so listeners already see the reset values when
        // onReset runs.
        requested = false;
        confirmed = false;
        allAnswered = true;
        pending = true;
        // Dispatch is deferred through the service locator's post, and the runnable holds the
        // listeners lock for the whole loop.
        getServiceLocator().post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (SafetyListener listener : listeners) {
                        listener.onReset();
                    }
                }
            }
        });
    }

    private void notifyConfirmedChanged() {
        getServiceLocator().post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (SafetyListener listener : listeners) {
                        // Reads the confirmed field when the runnable runs, not when it was
                        // posted, so a write made in between is what listeners receive.
                        listener.onConfirmedChanged(confirmed);
                    }
                }
            }
        });
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isRequested() {
        return requested;
    }

    /**
     * Maps each subject entry to a SafetyConfirmation in server order, then sorts by released date
     * ascending and reverses, giving newest first: released days 1, 3, 2 sort to 1, 2, 3 and come
     * out as 3, 2, 1.
     */
    private List<SafetyConfirmation> toSubjectItems(JsonSafetySubject jsonSafetySubject) {
        List<SafetyConfirmation> subjects = new ArrayList<SafetyConfirmation>();
        for (JsonSafetySubjectData data : jsonSafetySubject.getSubjects()) {
            String subject = data.getSubject();
            String safetyConfirmationId = data.getSafetyConfirmationId();
            Date date = data.getDate();
            boolean isAnswered = data.isAnswered();
            boolean isForced = data.isForced();
            subjects.add(new SafetyConfirmation(subject, safetyConfirmationId, date, isAnswered, isForced));
        }
        Collections.sort(subjects, new Comparator<SafetyConfirmation>() {

            @Override
            public int compare(SafetyConfirmation l, SafetyConfirmation r) {
                return l.getReleasedDate().compareTo(r.getReleasedDate());
            }

        });
        // Collections.sort is stable, so two entries with equal dates keep their input order A, B
        // after sorting and end reversed as B, A.
        Collections.reverse(subjects);
        return subjects;
    }

    /**
     * Public so callers can report requested and confirmed after changing them through the
     * setters, which post nothing themselves.
     */
    public void notifyStatusChanged() {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (SafetyListener listener : listeners) {
                        listener.onStatusChanged(requested, confirmed);
                    }
                }
            }
        });
    }

    /**
     * Tells each LocationCallback whether a fix has arrived, reading locationReceived at run time
     * rather than at post time.
     */
    public void notifyLocationChanged() {
        getServiceLocator().post(new Runnable() {

            @Override
            public void run() {
                synchronized (locationCallbacks) {
                    for (LocationCallback callback : locationCallbacks) {
                        callback.onLocationChanged(locationReceived);
                    }
                }
            }
        });
    }

    /**
     * Receives state changes; each method is invoked from a Runnable posted through the service
     * locator.
     */
    public static interface SafetyListener {

        void onStatusChanged(boolean requested, boolean confirmed);

        void onConfirmedChanged(boolean confirmed);

        void onReset();

        void onAllAnsweredChanged2(boolean allAnswered);
    }

    public static interface LocationCallback {

        void onLocationChanged(boolean locationReceived);
    }

    // Whether location data is prepared or not.
    private volatile boolean locationReceived;

    /**
     * Builds a listener that forwards each fix's latitude and longitude to onLocationReceived and
     * ignores status and provider events; it is not registered here, and stopLocationUpdates
     * removes only the instance stored through setLocationListener.
     */
    public LocationListener createLocationListener() {
        return new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                onLocationReceived(location.getLatitude(), location.getLongitude());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Do nothing.
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Do nothing.
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Do nothing.
            }
        };
    }

    /**
     * Fetched from the REST service on every call; the result is not cached.
     */
    public JsonSafetyConfirmationMode getMode() {
        return getRestService().getSafetyConfirmationMode();
    }

    /**
     * allAnswered is recomputed and its notification posted before the mapped list is returned.
     */
    public List<SafetyConfirmation> loadSubjects() {
        JsonSafetySubject jsonSafetySubject = getRestService().getSafetySubject();
        updateAllAnswered(jsonSafetySubject);
        return toSubjectItems(jsonSafetySubject);
    }

    public boolean isLocationReceived() {
        return locationReceived;
    }

    public boolean isAllAnswered() {
        return allAnswered;
    }

    /**
     * Each call registers a new StanzaHandler filtered to headline messages, so calling it twice
     * makes every matching stanza handled twice.
     */
    public void addStanzaListener(XmppConnectionManager xmppClient) {
        ArgumentValidator.checkNotNull(xmppClient, "xmppClient");
        xmppClient.addStanzaListener(new StanzaHandler(), MessageTypeFilter.HEADLINE);
    }

    public boolean isPending() {
        return this.pending;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    /**
     * With onSuspend true, updates keep running until a fix has been received; with onSuspend
     * false they stop at once. For example, onSuspend true with no fix yet leaves both fields
     * untouched, while every other case clears them.
     */
    public void stopLocationUpdates(boolean onSuspend) {
        if (!onSuspend || locationReceived) {
            if (locationManager != null) {
                if (locationListener != null) {
                    // A SecurityException from removeUpdates is logged, and the fields are still
                    // cleared afterwards.
                    try {
                        locationManager.removeUpdates(locationListener);
                    } catch (SecurityException e) {
                        logger.error("Failed remove locationListener", e);
                    }
                }
                locationListener = null;
            }
            locationManager = null;
        }
    }

    /**
     * The id is passed to resolvePrivateUri, and the returned questions are mapped by
     * toQuestionnaire.
     */
    public SafetyAnswer getSafetyConfirmation(String safetyConfirmationId) {
        JsonSafetyQuestions questions = getRestService().resolvePrivateUri(safetyConfirmationId);
        return toQuestionnaire(questions);
    }

    /**
     * True only if every subject is answered, so an empty subject list yields true. The
     * notification is posted even when the value did not change.
     */
    private void updateAllAnswered(JsonSafetySubject jsonSafetySubject) {
        boolean isAllAnswered = true;
        for (JsonSafetySubjectData jsonSafetySubjectData : jsonSafetySubject.getSubjects()) {
            if (!jsonSafetySubjectData.isAnswered()) {
                isAllAnswered = false;
            }
        }
        allAnswered = isAllAnswered;
        notifyAllAnsweredChanged();
    }

    public void sendAnswer(AnswerRequest answer, boolean withLocation) {
        // The volatile field is read once, so the value attached here and the null check below
        // agree even if a fix lands in between.
        SafetyConfirmationRestService.Location location = this.location;
        // When withLocation is false, answer.location keeps whatever the caller set.
        if (withLocation) {
            answer.location = location;
        }

        // The first post goes out at once, with a null location if no fix has arrived yet.
        getRestService().postAnswer(answer);

        // A background resend is scheduled only when a location was wanted but missing.
        if (withLocation && location == null) {
            new AnswerSender(answer).start();
        }
    }

    // Resends the answer with the location once it has been received.
    private final class AnswerSender extends Thread {

        private AnswerRequest answer;

        AnswerSender(AnswerRequest answer) {
            this.answer = answer;
        }

        @Override
        public void run() {
            try {
                // Waits 5000 ms for a fix; an interrupt is logged and the check below still runs.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.error("Failed thread sleep", e);
            }
            // If no fix arrived during the wait, nothing more is sent and location updates stay
            // running. Otherwise the same answer is posted a second time with the outer location
            // field, and updates are stopped unconditionally.
            if (locationReceived) {
                answer.location = location;
                getRestService().postAnswer(answer);
                stopLocationUpdates(false);
            }
        }
    }

    /**
     * Maps the questions in list order, converting each choice list with toChoices.
     */
    private List<SafetyGroup> toQuestions(List<JsonQuestionData> questions) {
        List<SafetyGroup> safetyGroups = new ArrayList<SafetyGroup>();
        for (JsonQuestionData jsonQuestionData : questions) {
            String questionId = jsonQuestionData.getQuestionId();
            String question = jsonQuestionData.getQuestion();
            List<SafetyChoice> choices = toChoices(jsonQuestionData.getChoiceList());
            String answer = jsonQuestionData.getAnswer();
            safetyGroups.add(new SafetyGroup(questionId, question, choices, answer));
        }
        return safetyGroups;
    }

    private SafetyAnswer toQuestionnaire(JsonSafetyQuestions questions) {
        String confirmationId = questions.getConfirmationId();
        String comment = questions.getComment();
        List<SafetyGroup> questionList = toQuestions(questions.getQuestionList());
        boolean isLocationEnabled = questions.isLocationEnabled();
        JsonLocation location = questions.getLocation();
        // A LocationItem is built only when a location object with a non-null latitude is present;
        // the longitude is passed on without a check.
        LocationItem item = location != null && location.getLatitude() != null
                ? new LocationItem(location.getLatitude(), location.getLongitude())
                : null;
        return new SafetyAnswer(confirmationId, questionList, comment, isLocationEnabled, item);
    }

    /**
     * Posted by updateAllAnswered and setAllAnswered; reads allAnswered at run time.
     */
    public void notifyAllAnsweredChanged() {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (SafetyListener listener : listeners) {
                        listener.onAllAnsweredChanged2(allAnswered);
                    }
                }
            }
        });

    }

    public void removeListener(SafetyListener safetyListener) {
        synchronized (listeners) {
            listeners.remove(safetyListener);
        }
    }

    /**
     * A stanza matching both checks is treated as a confirmation; a stanza matching neither is
     * ignored.
     */
    private final class StanzaHandler implements StanzaListener {

        @Override
        public void processStanza(Stanza stanza) throws SmackException.NotConnectedException {
            if (SafetyConfirmationStanza.isSafetyConfirmation(stanza)) {
                handleSafetyStanza(stanza);
            } else if (SafetyResetStanza.isSafetyReset(stanza)) {
                resetState();
            }
        }

    }

    private List<SafetyChoice> toChoices(List<JsonChoiceData> choiceList) {
        List<SafetyChoice> choices = new ArrayList<SafetyChoice>();
        for (JsonChoiceData data : choiceList) {
            String choiceID = data.getChoiceID();
            String choice = data.getChoice();
            choices.add(new SafetyChoice(choiceID, choice));
        }
        return choices;
    }

    public void removeLocationListener(LocationCallback callback) {
        synchronized (locationCallbacks) {
            locationCallbacks.remove(callback);
        }
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * A confirmation marks the user as requested, takes confirmed from the stanza and clears
     * allAnswered and pending, but posts only onConfirmedChanged; onStatusChanged and
     * onAllAnsweredChanged2 are not sent from here.
     */
    private void handleSafetyStanza(Stanza stanza) {
        SafetyConfirmationStanza s = SafetyConfirmationStanza.fromStanza(stanza);
        requested = true;
        confirmed = s.isConfirmed();
        allAnswered = false;
        pending = false;
        notifyConfirmedChanged();
    }

    public void addListener(SafetyListener safetyListener) {
        synchronized (listeners) {
            listeners.add(safetyListener);
        }
    }

    public void addLocationListener(LocationCallback callback) {
        synchronized (locationCallbacks) {
            locationCallbacks.add(callback);
        }
    }

    /**
     * Both values are unboxed, so neither may be null. BigDecimal.valueOf uses the double's
     * canonical decimal text, so 35.5 becomes "35.5" rather than a long binary expansion.
     */
    public void onLocationReceived(Double latitude, Double longitude) {
        SafetyConfirmationRestService.Location location = new SafetyConfirmationRestService.Location();
        location.latitude = BigDecimal.valueOf(latitude).toString();
        location.longitude = BigDecimal.valueOf(longitude).toString();
        // The location is written before the flag; since both fields are volatile, a thread that
        // sees locationReceived true, such as AnswerSender, also sees this location.
        this.location = location;
        locationReceived = true;
        notifyLocationChanged();
    }

    /**
     * The strings are stored as given, and each call replaces any earlier input location.
     */
    public void setInputLocation(String latitude, String longitude) {
        inputLocation = new SafetyConfirmationRestService.Location();
        inputLocation.latitude = latitude;
        inputLocation.longitude = longitude;
    }

    public void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Unlike setConfirmed, setRequested and setPending, this setter also posts a notification.
     */
    public void setAllAnswered(boolean allAnswered) {
        this.allAnswered = allAnswered;
        notifyAllAnsweredChanged();
    }
}
