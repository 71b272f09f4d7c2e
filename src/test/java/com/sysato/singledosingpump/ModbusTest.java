/*
 * Checks the Modbus RTU frames of the ModbusCommand singleton without Android. getbytes frames the
 * head of its command queue, taking write values from valueCoil and valueHold. saveData checks an
 * answer against that head command, stores the read data and pops the command. The queue and
 * arrays outlive each test, so reset empties them first. saveData's results as asserted here: 0
 * nothing queued, 1 last command answered, 2 answered with more queued, 3 refused, 4 exception
 * answer.
 */
package com.sysato.singledosingpump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sysato.singledosingpump.sockets.ModbusCommand;
import com.sysato.singledosingpump.utils.ReadWriteUilt;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/** The Modbus frames built from the queue and saveData's handling of the pump's answers (no Android needed). */
public class ModbusTest {
    private final ModbusCommand m = ModbusCommand.getInstance();

    @Before
    public void reset() {
        m.clearCommand();
        Arrays.fill(m.valueCoil, 0);
        Arrays.fill(m.valueHold, 0);
    }

    @Test
    public void framesFromTheQueueHead() {
        assertEquals(0, ReadWriteUilt.getbytes(m).length);
        m.valueCoil[2] = 1;
        m.valueHold[20] = 60000;
        m.valueHold[9] = 0x1A07;
        m.valueHold[10] = 0x0F0C;
        m.valueHold[11] = 0x1E2D;
        // Each command is unit, function, address and, for reads and multi-writes, a count; write
        // values come from the arrays, e.g. register 20 = 60000 gives EA 60.
        String[][] cases = {
                {"1 3 0 10", "01 03 00 00 00 0A C5 CD"},
                {"2 5 2", "02 05 00 02 FF 00 2D C9"},
                {"2 6 20", "02 06 00 14 EA 60 86 B5"},
                {"2 16 9 3", "02 10 00 09 00 03 06 1A 07 0F 0C 1E 2D 8E 3C"},
        };
        for (String[] c : cases) {
            m.clearCommand();
            m.addCommand(c[0]);
            assertArrayEquals(c[0], hex(c[1]), ReadWriteUilt.getbytes(m));
        }
        m.valueCoil[2] = 0;
        // Only the head of a two-command queue is framed; with coil 2 now 0 its value bytes become
        // 00 00.
        queue("2 5 2", "2 6 20");
        assertArrayEquals("coil off, head first", hex("02 05 00 02 00 00 6C 39"), ReadWriteUilt.getbytes(m));
    }

    @Test
    public void badAnswersAreRefusedAndKeepTheCommand() {
        assertEquals(0, ReadWriteUilt.saveData(frame(2, 3, 4, 0, 1, 0, 2), m));
        queue("2 3 0 2");
        byte[] badCrc = frame(2, 3, 4, 0, 1, 0, 2);
        badCrc[badCrc.length - 1] ^= 1;
        // Refused in turn: too short, bad CRC, wrong unit, a function other than the queued read,
        // and a byte count of 2 where two registers need 4.
        byte[][] refused = {
                {2, 3, 4},
                badCrc,
                frame(1, 3, 4, 0, 1, 0, 2),
                frame(2, 1, 1, 3),
                frame(2, 3, 2, 0, 1),
        };
        for (byte[] answer : refused) {
            assertEquals(Arrays.toString(answer), 3, ReadWriteUilt.saveData(answer, m));
        }
        // 0x83 is the queued read with the exception bit set; nothing is stored and the command
        // stays queued.
        assertEquals(4, ReadWriteUilt.saveData(frame(2, 0x83, 2), m));
        assertEquals(1, m.cmdList.size());
        assertEquals(0, m.valueHold[0] | m.valueHold[1]);
    }

    @Test
    public void answersStoreFromTheCommandAddressAndAdvanceTheQueue() {
        m.valueHold[48] = 5;
        m.valueHold[19] = 3;
        m.valueCoil[1] = 1;
        queue("2 1 2 4", "2 3 47 3", "2 6 19", "2 5 1");
        assertEquals(2, ReadWriteUilt.saveData(frame(2, 1, 1, 0x0D), m));
        // 0x0D is 1101 in binary, read from coil 2 upward: coils 2, 4 and 5 on, 3 off, while coil
        // 1 outside the range keeps its 1.
        assertArrayEquals(new int[]{0, 1, 1, 0, 1, 1}, m.valueCoil);
        // The three words go to registers 47-49, counted from the command's address, so 48's old 5
        // becomes 0 and 46 is untouched.
        assertEquals(2, ReadWriteUilt.saveData(frame(2, 3, 6, 0x12, 0x34, 0, 0, 0xEA, 0x60), m));
        assertEquals(0x1234, m.valueHold[47]);
        assertEquals(0, m.valueHold[48]);
        assertEquals(60000, m.valueHold[49]);
        assertEquals(0, m.valueHold[46]);
        // A write's echo stores nothing, not even at the address 20 it names.
        assertEquals(2, ReadWriteUilt.saveData(frame(2, 6, 0, 20, 0, 3), m));
        assertEquals(0, m.valueHold[20]);
        assertEquals(1, ReadWriteUilt.saveData(frame(2, 5, 0, 2, 0xFF, 0), m));
        assertEquals(0, m.cmdList.size());
        assertEquals(0, ReadWriteUilt.saveData(frame(2, 5, 0, 2, 0xFF, 0), m));
    }

    private void queue(String... commands) {
        m.clearCommand();
        for (String c : commands) {
            m.addCommand(c);
        }
    }

    private static byte[] hex(String s) {
        String[] p = s.split(" ");
        byte[] b = new byte[p.length];
        for (int i = 0; i < p.length; i++) {
            b[i] = (byte) Integer.parseInt(p[i], 16);
        }
        return b;
    }

    /** The bytes followed by their Modbus CRC16, low byte first. */
    private static byte[] frame(int... body) {
        byte[] f = new byte[body.length + 2];
        int crc = 0xFFFF;
        for (int i = 0; i < body.length; i++) {
            f[i] = (byte) body[i];
            crc ^= body[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                // Reflected polynomial 0xA001 from 0xFFFF; crc never exceeds 16 bits, so the
                // signed shift acts as an unsigned one.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        f[body.length] = (byte) crc;
        f[body.length + 1] = (byte) (crc >> 8);
        return f;
    }
}
