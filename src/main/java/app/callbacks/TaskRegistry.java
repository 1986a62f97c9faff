/*
 * Keeps the ids of running download tasks in one set shared by every caller through a single
 * instance, so any thread can add, remove or query an id.
 */
package app.callbacks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running download tasks. Unregistering a task from another thread cancels its download.
 */
public final class TaskRegistry {

    private static final TaskRegistry INSTANCE = new TaskRegistry();

    /**
     * A concurrent key set needs no locking across threads; registering an id twice keeps one
     * entry, so one unregister removes it.
     */
    private final Set<String> activeTasks = ConcurrentHashMap.newKeySet();

    private TaskRegistry() {
    }

    public static TaskRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String taskId) {
        this.activeTasks.add(taskId);
    }

    public void unregister(String taskId) {
        this.activeTasks.remove(taskId);
    }

    public boolean isActive(String taskId) {
        return this.activeTasks.contains(taskId);
    }
}
