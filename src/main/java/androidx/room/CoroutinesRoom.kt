package androidx.room

import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

class CoroutinesRoom {

    companion object {

        /**
         * Executes the given `callable` using a coroutine and returns its result or rethrows the
         * exception obtained from it.
         *
         * @param db The database.
         * @param inTransaction Whether the transaction dispatcher should be used instead of the query dispatcher
         * @param callable The callable to execute
         * @param R The type of the expected result.
         * @return The result of the callable.
         */
        @JvmStatic
        suspend fun <R> execute(
            db: RoomDatabase,
            inTransaction: Boolean,
            callable: Callable<R>
        ): R {
            // Already inside a transaction on an open database: run directly
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }

            // A dispatcher from an enclosing transaction scope wins, so the callable runs on the
            // thread that holds that transaction. Otherwise inTransaction picks between the
            // database's transaction and query dispatchers.
            val transactionContext =
                coroutineContext[TransactionElement]?.transactionDispatcher
                    ?: if (inTransaction) db.transactionDispatcher else db.queryDispatcher
            return withContext(transactionContext) {
                callable.call()
            }
        }

    }

}
