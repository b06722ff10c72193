/*
 * Static, process-wide FIFO of command batches shared by every caller and backed by a lock-free
 * concurrent queue. offer always accepts because the queue is unbounded, and poll returns null
 * when the queue is empty.
 */
package com.mirerio.touchoneframework.mcu.command;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandQueue {
    private static final Queue<List<Command>> sendMessageQueue = new ConcurrentLinkedQueue<>();

    public static void clear(){
        sendMessageQueue.clear();
    }

    public static int getSize(){
        return sendMessageQueue.size();
    }

    public static boolean isEmpty() {
        return sendMessageQueue.isEmpty();
    }

    public static boolean offer(List<Command> commandList) {
        return sendMessageQueue.offer(commandList);
    }

    public static List<Command> poll() {
        return sendMessageQueue.poll();
    }
}
