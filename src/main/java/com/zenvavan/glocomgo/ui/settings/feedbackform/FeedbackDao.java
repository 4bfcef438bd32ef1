/*
 * Abstract access to stored AdvanceFeedback rows keyed by int id, implemented by FeedbackDaoImpl.
 * The two static helpers call getById or deleteById on a given instance, with an optional default
 * id.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform;

public abstract class FeedbackDao {
    public FeedbackDao() {
    }

    public abstract void insert(AdvanceFeedback feedback);

    public abstract void deleteById(int id);

    public abstract AdvanceFeedback getById(int id);

    public abstract void deleteAll();

    // default-argument helpers: when bit 0 of index is set, id defaults to 1
    public static void deleteByIdDefault(FeedbackDao dao, int id, int index, Object obj) {
        // A non-null last argument throws UnsupportedOperationException. Otherwise index 1 with id
        // 7 deletes id 1, while index 0 deletes id 7.
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteFeedback");
        } else {
            if ((index & 1) != 0) {
                id = 1;
            }

            dao.deleteById(id);
        }
    }

    public static AdvanceFeedback getByIdDefault(FeedbackDao dao, int id, int index, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAdvanceFeedback");
        } else {
            if ((index & 1) != 0) {
                id = 1;
            }

            return dao.getById(id);
        }
    }
}
