/*
 * Mirrors the server's questionnaire list into a local repository and keeps two flags for
 * listeners. visible is true when any active questionnaire is stored, and allAnswered is false
 * when any stored one has priority 0. synchronizeQuestionnaires fetches the list for the current
 * jid, reads the stored list, posts a save, removes stored entries the server no longer lists,
 * then recomputes both flags. Repository writes and listener calls are posted through the service
 * locator, and the listener list is locked on itself for every add, remove and notification.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.Event3;
import com.pelsatix.messenger.repository.QuestionnaireRepository;
import com.pelsatix.messenger.rest.json.Response.Questionnaire;
import com.pelsatix.messenger.rest.json.Response.Questionnaires;
import com.pelsatix.messenger.rest.service.QuestionnaireRestService;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public final class QuestionnaireService extends ServiceBase {

    private TaggedLogger logger = TaggedLogger.forClass(QuestionnaireService.class);

    /**
     * Holds the result of the last recompute; both flags start false until updateHasQuestionnaires
     * or updateAllAnsweredFlag runs.
     */
    private boolean visible;

    private boolean allAnswered;

    private final List<QuestionnaireListener> listeners = new LinkedList<>();

    private void updateAllAnsweredFlag() {
        // Starts true, so an empty list counts as all answered; for priorities 1, 0 and 2, the 0
        // makes it false.
        boolean allAnswered = true;
        for (Event3 questionnaire : getQuestionnaires()) {
            if (questionnaire.getPriority() == 0) {
                // 未回答のアンケートがあった場合 フラグをたてない
                allAnswered = false;
            }
        }
        // setAllAnswered posts a notification every time, even when the value has not changed.
        setAllAnswered(allAnswered);
    }

    private void updateHasQuestionnaires() {
        // Only the field changes here and no visibility notification is posted; listeners hear of
        // it only through notifyVisibilityChanged.
        if (getQuestionnaires().isEmpty()) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }


    private QuestionnaireRepository getQuestionnaireDao() {
        return getManager(QuestionnaireRepository.class);
    }

    private QuestionnaireRestService getQuestionnaireRestService() {
        return getRestService(QuestionnaireRestService.class);
    }


    private List<Event3> loadQuestionnaires() {
        // Each call queries the active questionnaires anew inside a transaction, and nothing is
        // cached between calls.
        return getServiceLocator().runInTransaction(new Callable<List<Event3>>() {
            @Override
            public List<Event3> call() {
                return getQuestionnaireDao().listActive();
            }
        });
    }

    public String fetchQuestionnaireId() {
        return getQuestionnaireRestService().getToken();
    }

    //-----------------------------------------------------------------------
    //getter
    //-----------------------------------------------------------------------
    public boolean isAllAnswered() {
        return allAnswered;
    }

    public boolean isVisible() {
        return visible;
    }

    public List<Event3> getQuestionnaires() {
        return loadQuestionnaires();
    }

    //-----------------------------------------------------------------------
    //setter
    //-----------------------------------------------------------------------
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAllAnswered(boolean allAnswered) {
        this.allAnswered = allAnswered;
        notifyAllAnsweredChanged();
    }

    //-----------------------------------------------------------------------
    //通知関連メソッド群
    //-----------------------------------------------------------------------

    public void addListener(QuestionnaireListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(QuestionnaireListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void notifyVisibilityChanged() {
        // The posted task reads visible when it runs, not when it is posted, so listeners get the
        // value current at that moment.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (QuestionnaireListener listener : listeners) {
                        listener.onVisibilityChanged(visible);
                    }
                }
            }
        });
    }

    public void notifyAllAnsweredChanged() {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (QuestionnaireListener listener : listeners) {
                        listener.onAllAnsweredChanged(allAnswered);
                    }
                }
            }
        });
    }

    public IntHolder synchronizeQuestionnaires() {
        Questionnaires questionnaires = getQuestionnaireRestService().resolvePrivateUri(getServiceLocator().getCurrentJid());

        boolean findFlag = false;
        // The stored list is read before the save is posted, so the comparison below works on the
        // entries from before this sync.
        List<Event3> questionnaireList = getQuestionnaires();
        saveQuestionnaires(questionnaires);

        //削除されたQuestionnaire取得
        for (Event3 listQuestionnaire : questionnaireList) {
            // findFlag is reset for each fetched entry, and the loop stops at the first id equal
            // to the stored title. If the fetched list is empty, it stays false and every stored
            // entry is removed. For example, with A and B stored and B and C fetched, only A is
            // removed.
            for (Questionnaire cleanupQuestionnaire : questionnaires.getQuestionnaireList()) {
                findFlag = false;
                if (listQuestionnaire.getTitle().equals(cleanupQuestionnaire.getQuestionnaireId())) {
                    findFlag = true;
                    break;
                }
            }

            //削除フラグONの場合はDB削除
            if (!findFlag) {
                // Each removal also recomputes both flags from the repository.
                removeQuestionnaire(listQuestionnaire.getTitle());
            }
        }
        updateHasQuestionnaires();
        updateAllAnsweredFlag();

        // The count is of the entries the server returned, not of those stored.
        return new IntHolder(questionnaires.getQuestionnaireList().size());
    }

    private void persistQuestionnaires(final Questionnaires questionnaires) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // saveAll runs inside the posted task rather than on the calling thread.
                getQuestionnaireDao().saveAll(questionnaires);
            }
        });
    }

    //-----------------------------------------------------------------------
    //QuestionnaireDao
    //-----------------------------------------------------------------------
    public void saveQuestionnaires(Questionnaires questionnaires) {
        persistQuestionnaires(questionnaires);
    }

    private void deleteQuestionnaireRecord(final String questionnaireId) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getQuestionnaireDao().deleteByQuestionnaireId(questionnaireId);
            }
        });
    }

    public void removeQuestionnaire(String questionnaireId) {
        // The delete is posted, while the flags are recomputed at once from what the repository
        // holds at that moment.
        deleteQuestionnaireRecord(questionnaireId);
        updateHasQuestionnaires();
        updateAllAnsweredFlag();
    }

    /**
     * Both callbacks run inside posted tasks while the listener list is locked.
     */
    public interface QuestionnaireListener {

        //Questionnaire表示非表示フラグ変更
        void onVisibilityChanged(boolean visible);

        //全て回答ずみフラグ変更
        void onAllAnsweredChanged(boolean allAnswered);
    }
}
