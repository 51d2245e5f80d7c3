package in.co.torlevia.distributed;

import java.util.Set;
import java.util.TreeSet;

/**
 * The thread slots of one device: how many scripts may play on it at once.
 */
public class CapacityTracker {

    private int capacity;
    private final Set<Integer> taken = new TreeSet<Integer>();

    public CapacityTracker(int capacity) {
        this.capacity = capacity;
    }

    /**
     * @param threadNo a slot to take, (re)assigned even when taken (a viewer session never releases its slot);
     *                 -1 for the first free slot
     * @return the slot taken
     * @throws Exception when -1 is asked for and no slot is free
     */
    public synchronized int acquire(int threadNo) throws Exception {
        if (threadNo >= 0) {
            taken.add(threadNo);
            return threadNo;
        }
        for (int i = 0; i < capacity; i++) {
            if (!taken.contains(i)) {
                taken.add(i);
                return i;
            }
        }
        throw new Exception("No free slot on the device: all " + capacity + " in use");
    }

    public synchronized void release(int threadNo) {
        taken.remove(threadNo);
    }

    /**
     * Frees the slot; with force, frees every slot of the device.
     */
    public synchronized void release(int threadNo, boolean force) {
        if (force) {
            taken.clear();
        } else {
            release(threadNo);
        }
    }

    public synchronized void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
