/*
 * Puts RTP numbers into the shared ApplicationConst.rtpNoMap and wakes ManageDataThread with call.
 * It checks which missing numbers the thread asks for again through SendRtcpRequestCallback,
 * including across the wrap from 65535 to 0. receive waits for the thread to be idle before and
 * after each call, so every check sees one finished pass.
 */
package com.raltania.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManageDataThreadTest {

    @Test
    public void asksAgainForTheMissingPacketsOnly() throws Exception {
        // ApplicationConst is static, so its maps and counters are reset here, and both counters
        // start at the thread's first number.
        ApplicationConst.threadRun = true;
        ApplicationConst.rtpNoMap.clear();
        ApplicationConst.lostSeqNo.clear();
        ApplicationConst.calRtpNo = 65530;
        ApplicationConst.playRtpNo = 65530;
        final BlockingQueue<List<Integer>> asked = new LinkedBlockingQueue<List<Integer>>();
        ManageDataThread thread = new ManageDataThread(65530, new SendRtcpRequestCallback() {
            @Override
            public void send(List<Integer> rtcpList) {
                asked.add(rtcpList);
            }
        });
        thread.start();

        receive(thread, 65530, 65531, 65534, 0, 3); // the numbers go round at 65536
        // From 65530 to 3 the gaps are 65532, 65533, 65535, 1 and 2, all asked for in one list.
        assertEquals(Arrays.asList(65532, 65533, 65535, 1, 2), asked.poll(5, TimeUnit.SECONDS));

        receive(thread, 65532, 1, 4); // two come again; the rest were asked for just now
        assertTrue(asked.isEmpty());
        // calRtpNo has moved from 65530 to 65533, the first number still missing once 65532
        // arrived.
        assertEquals(65533, ApplicationConst.calRtpNo);

        for (int n = 5; n <= 67; n++) {
            receive(thread, n);
        }
        // After packets 5 to 67, only the three still missing are asked for again, once and in
        // wrap order.
        assertEquals(Arrays.asList(65533, 65535, 2), asked.poll(5, TimeUnit.SECONDS));
        assertTrue(asked.isEmpty());
        thread.interrupt();
    }

    /** The packets come, then the thread looks and is waiting again. */
    private static void receive(ManageDataThread thread, int... numbers) throws InterruptedException {
        for (int n : numbers) {
            ApplicationConst.rtpNoMap.put(n, new byte[MediaPlayThread.HEADER_LENGTH]);
        }
        // The first loop makes sure the thread waits before it is called; the do-while sleeps at
        // least once so the thread can leave its wait before isWait is checked again.
        while (!thread.isWait()) {
            Thread.sleep(5);
        }
        int last = numbers[numbers.length - 1];
        thread.call(last, last);
        do {
            Thread.sleep(5);
        } while (!thread.isWait());
    }
}
