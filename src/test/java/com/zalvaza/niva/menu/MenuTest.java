package com.zalvaza.niva.menu;


import com.zalvaza.niva.AppTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;


/**
 * Jobs reached from the dashboard's menu, for the shipped patient coming back to the app (signed
 * in, guided tour already seen).
 */
abstract class MenuTest extends AppTest {

    private final List<String> served = new CopyOnWriteArrayList<>();
    private final Handler serverLog = new Handler() {
        @Override
        public void publish(LogRecord record) {
            served.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void listenToServer() {
        Logger.getLogger("portal").addHandler(serverLog);
    }

    @After
    public void stopListening() {
        Logger.getLogger("portal").removeHandler(serverLog);
    }

    /** How many calls of this endpoint the server has answered (from its log). */
    protected int calls(String endpoint) {
        int count = 0;
        for (String line : served) {
            count += line.endsWith(" " + endpoint + " -> 200") ? 1 : 0;
        }
        return count;
    }
}
