package cz.valdetix.radicalchat;

import java.util.concurrent.locks.ReentrantLock;

/**
 * <p> Named lock guarding the shared lists of the chat (clients, rooms, skin changes, log
 * buffers). <br>
 * The thread that holds it may lock it again; every lock() needs its own release(). </p>
 */
public class Mutex {

    private final String name;
    private final ReentrantLock lock = new ReentrantLock();

    public Mutex(String name) {
        this.name = name;
    }

    /**
     * Waits until the lock is free and takes it.
     */
    public void lock() {
        // Blocks with no timeout, and an interrupt does not end the wait.
        lock.lock();
    }

    /**
     * Gives the lock back; only the thread holding it may call this.
     */
    public void release() {
        // Throws IllegalMonitorStateException when the calling thread does not hold the lock. A
        // thread that locked twice still holds it after one release.
        lock.unlock();
    }

    public String toString() {
        return "Mutex[" + name + "]";
    }
}
