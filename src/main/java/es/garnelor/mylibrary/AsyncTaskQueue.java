/*
 * Priority queue of GAsyncTask objects run one at a time. Because of idComparator, the lowest
 * priority value comes out first. next() starts a task only while none is current, and pending()
 * clears current and starts the following one, so callers invoke pending when a task completes.
 */
package es.garnelor.mylibrary;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

public class AsyncTaskQueue  {

    public static Comparator<GAsyncTask> idComparator = new Comparator<GAsyncTask>(){
        @Override
        public int compare(GAsyncTask c1, GAsyncTask c2) {
            return c1.priority-c2.priority;
        }
    };

    GAsyncTask current;
    /**
     * The initial capacity of 10 only sizes the heap at the start. Order among equal priorities is
     * not defined by PriorityQueue.
     */
    Queue<GAsyncTask> customerPriorityQueue = new PriorityQueue<GAsyncTask>(10, idComparator);

    void add(GAsyncTask task, String group) {
        // The group argument is ignored: tasks with the same group are all kept.
        customerPriorityQueue.add(task);
    }

    boolean next() {
        // For example, with priorities 2 and 1 queued, the task with 1 runs first, and 2 waits
        // until pending() is called.
        if (current == null) {
            current =  customerPriorityQueue.poll();
            if (current != null) {
                current.execute(current.task);
                return true;
            }
        }
        return false;
    }

    boolean pending() {
        current = null;
        return next();
    }

    public void CancelAllTask() {
        while (true) {
            GAsyncTask task =  customerPriorityQueue.poll();
            if (task == null) break;
            task.cancel();
        }
        this.current = null;
    }
}
