package sova.x;

import java.util.Random;

/**
 * A message of the old messaging code. Only forPeer is written (the call signalling sends its
 * events as messages and needs their random id).
 */
public class Message {

    private static final Random random = new Random();

    /**
     * A new random_id for a message sent to the peer: from 1 to Integer.MAX_VALUE - 1, so the
     * server drops a repeated send of the same message.
     */
    public static int forPeer(int peerId) {
        synchronized (random) {
            return random.nextInt(Integer.MAX_VALUE - 1) + 1;
        }
    }
}
