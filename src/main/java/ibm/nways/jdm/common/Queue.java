package ibm.nways.jdm.common;

import java.util.LinkedList;

/**
 * A first-in first-out queue shared between threads.
 */
public class Queue {

    private final LinkedList elements = new LinkedList();
    private final boolean wait;

    /**
     * @param wait true when dequeue waits for an element, false when it answers null at once
     */
    public Queue(boolean wait) {
        this.wait = wait;
    }

    public synchronized void enqueue(Object o) {
        elements.addLast(o);
        notifyAll();
    }

    /**
     * Takes the oldest element. On an empty queue, waits for one when the queue was built to
     * wait; answers null when it was not, or when the waiting thread is interrupted.
     */
    public synchronized Object dequeue() {
        while (wait && elements.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return elements.isEmpty() ? null : elements.removeFirst();
    }
}
