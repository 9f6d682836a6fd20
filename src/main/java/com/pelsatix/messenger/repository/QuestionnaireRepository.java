package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Event3;
import com.pelsatix.messenger.dao.QuestionnaireDao;
import com.pelsatix.messenger.rest.json.Response.Questionnaire;
import com.pelsatix.messenger.rest.json.Response.Questionnaires;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * One QUESTIONNAIRE row per questionnaire id. Event3 holds it in column order: title is the
 * questionnaire id, body the title, location the sender name, start time the closing date and
 * priority the status (0 not answered, 1 answered).
 */
public class QuestionnaireRepository extends BaseService {

    private QuestionnaireDao questionnaireDao() {
        return getSession().getQuestionnaireDao();
    }

    private Event3 findByQuestionnaireId(String questionnaireId) {
        QueryBuilder<Event3> builder = questionnaireDao().queryBuilder();
        builder.where(QuestionnaireDao.Properties.questionnaireId.eq(questionnaireId));
        return builder.unique();
    }

    /**
     * Questionnaires whose closing date has not passed, the one closing first at the top.
     */
    public List<Event3> listActive() {
        QueryBuilder<Event3> builder = questionnaireDao().queryBuilder();
        builder.where(QuestionnaireDao.Properties.closingDate.ge(new Date()));
        builder.orderAsc(QuestionnaireDao.Properties.closingDate);
        return builder.list();
    }

    /**
     * Adds new questionnaires and updates the stored ones; questionnaires missing from the list
     * stay until deleteByQuestionnaireId.
     */
    public void saveAll(Questionnaires questionnaires) {
        ArgumentValidator.checkNotNull(questionnaires, "questionnaires");
        if (CollectionChecks.isEmpty(questionnaires.getQuestionnaireList())) return;

        for (Questionnaire questionnaire : questionnaires.getQuestionnaireList()) {
            Event3 entry = findByQuestionnaireId(questionnaire.getQuestionnaireId());
            if (entry == null) {
                entry = new Event3();
                entry.setTitle(questionnaire.getQuestionnaireId());
            }
            entry.setBody(questionnaire.getTitle());
            entry.setLocation(questionnaire.getSender() != null ? questionnaire.getSender().getSenderName() : "");
            entry.setStartTime(questionnaire.getClosingDate());
            entry.setPriority(questionnaire.getStatus());
            questionnaireDao().insertOrReplace(entry);
        }
    }

    public void deleteByQuestionnaireId(String questionnaireId) {
        ArgumentValidator.checkNotNull(questionnaireId, "questionnaireId");

        Event3 entry = findByQuestionnaireId(questionnaireId);
        if (entry != null) {
            questionnaireDao().delete(entry);
        }
    }
}
