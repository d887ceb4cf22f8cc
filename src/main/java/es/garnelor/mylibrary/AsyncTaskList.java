/*
 * Runs GAsyncTask objects one at a time from a linked list ordered by descending priority, with
 * equal priorities in arrival order. A group tag replaces pending tasks that carry the same tag.
 * next() starts the head task and remembers it in last, and isFinish reports whether that task has
 * finished.
 */
package es.garnelor.mylibrary;

import java.util.Comparator;
import java.util.LinkedList;

public class AsyncTaskList {

    public static Comparator<GAsyncTask> idComparator = new Comparator<GAsyncTask>() {
        @Override
        public int compare(GAsyncTask c1, GAsyncTask c2) {
            // Ascending order by priority; the list itself is ordered by the manual insertion in
            // add.
            return c1.priority - c2.priority;
        }
    };

    GAsyncTask current, last;
    LinkedList<GAsyncTask> list = new LinkedList<>();

    void add(GAsyncTask task, String group) {
        if (group != null){
            for (int i = 0; i < list.size(); i++) {
                GAsyncTask el = list.get(i);
                if (el.getTag() != null && el.getTag().equals(group)) {
                    list.remove(i);
                }
            }
            task.setTag(group);
        }

        int pos =0;
        // The loop stops at the first task with a lower priority, so the new task goes after every
        // equal or higher one. For example, with [5,3,3,1], adding 3 gives pos 3 and [5,3,3,3,1].
        while (pos < list.size()) {
            if (list.get(pos).getPriority() < task.getPriority()) break;
            pos++;
        }
        if (list.size() == pos) {
            list.add(task);
        }else
            list.add(pos, task);
    }

    GAsyncTask next() {
        // Removes and starts the head task without checking whether the previous one has finished;
        // returns null when the list is empty.
        current = list.poll();
        if (current != null) {
            last = current;
            current.execute(current.task);
        }
        return current;
    }

    public boolean isFinish(){
        // true when nothing has run yet or the last started task has finished.
        return this.last == null || this.last.isFinish;
    }

    /**
     * Cancels only tasks still waiting in the list. The task already started is not cancelled
     * here; current is only cleared.
     */
    public void CancelAllTask() {
        while (true) {
            GAsyncTask task = list.poll();
            if (task == null) break;
            task.cancel();
        }
        this.current = null;
    }

}
