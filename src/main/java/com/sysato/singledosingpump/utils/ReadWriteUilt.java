/*
 * Builds the Modbus RTU frame for the command at the head of the shared ModbusCommand queue and
 * checks a reply against that same head command. Read results are copied into the shared coil and
 * register arrays, and the command is popped once the reply is accepted. Both directions decode
 * the text command with parse and get the CRC through Funct_CRC16's static result fields, which
 * must be read right after each call.
 */
package com.sysato.singledosingpump.utils;

import com.sysato.singledosingpump.sockets.ModbusCommand;

/**
 * Builds the frame of the command at the head of the queue and takes the pump's answer to it.
 */
public class ReadWriteUilt {

    /**
     * 队首命令的帧，CRC低字节在前；队列为空时返回空数组。
     */
    public static byte[] getbytes(ModbusCommand modbusCommand) {
        if (modbusCommand.cmdList.isEmpty()) {
            return new byte[0];
        }
        // A command with only three fields leaves count at 0.
        int[] cmd = parse(modbusCommand.cmdList.get(0));
        int function = cmd[1];
        int address = cmd[2];
        int count = cmd[3];
        byte[] buffer;
        if (function == 0x05) {  //写单个线圈：FF 00 开，00 00 关
            buffer = new byte[8];
            buffer[4] = (byte) (modbusCommand.valueCoil[address] != 0 ? 0xFF : 0x00);
        } else if (function == 0x06) {  //写单个寄存器
            buffer = new byte[8];
            put(buffer, 4, modbusCommand.valueHold[address]);
        } else if (function == 0x10) {  //写多个寄存器：个数、字节数、值
            // Seven header bytes, two per register and two of CRC: writing 3 registers makes a
            // 15-byte frame.
            buffer = new byte[9 + count * 2];
            put(buffer, 4, count);
            buffer[6] = (byte) (count * 2);
            for (int i = 0; i < count; i++) {
                put(buffer, 7 + i * 2, modbusCommand.valueHold[address + i]);
            }
        } else {  //0x01、0x03 读：个数
            buffer = new byte[8];
            put(buffer, 4, count);
        }
        buffer[0] = (byte) cmd[0];
        buffer[1] = (byte) function;
        put(buffer, 2, address);
        // The CRC covers all but the last two bytes and goes in low byte first, unlike the
        // big-endian fields that put writes.
        int len = buffer.length - 2;
        ModbusCommand.Funct_CRC16(buffer, len);
        buffer[len] = (byte) ModbusCommand.CRC16L;
        buffer[len + 1] = (byte) ModbusCommand.CRC16H;
        return buffer;
    }

    /**
     * Takes the answer to the head command: 0 nothing queued, 1 done, 2 more queued,
     * 3 bad frame, 4 Modbus exception. A write's echoed address is not compared.
     */
    public static int saveData(byte[] data, ModbusCommand modbusCommand) {
        if (modbusCommand.cmdList.isEmpty()) {
            return 0;
        }
        // Five bytes is the smallest reply accepted: unit, function, one byte and the CRC, the
        // size of an exception reply.
        if (data.length < 5) {
            return 3;
        }
        int len = data.length - 2;
        ModbusCommand.Funct_CRC16(data, len);
        if ((data[len] & 0xFF) != ModbusCommand.CRC16L || (data[len + 1] & 0xFF) != ModbusCommand.CRC16H) {
            return 3;
        }
        int[] cmd = parse(modbusCommand.cmdList.get(0));
        int function = data[1] & 0xFF;
        if ((data[0] & 0xFF) != cmd[0]) {
            return 3;
        }
        // A refused command comes back with the function's top bit set, e.g. 0x83 for 0x03, and
        // stays at the head of the queue.
        if (function == (cmd[1] | 0x80)) {
            return 4;
        }
        if (function != cmd[1]) {
            return 3;
        }
        if (function == 0x01 || function == 0x03) {
            // Reading 10 coils expects (10+7)/8 = 2 data bytes in a 7-byte reply; reading 3
            // registers expects 6 data bytes in 11.
            int n = function == 0x01 ? (cmd[3] + 7) / 8 : cmd[3] * 2;
            if ((data[2] & 0xFF) != n || data.length != n + 5) {
                return 3;
            }
            for (int i = 0; i < cmd[3]; i++) {
                if (function == 0x01) {  //线圈按位，第一个字节的bit0为第一个线圈
                    modbusCommand.valueCoil[cmd[2] + i] = (data[3 + i / 8] >> (i % 8)) & 1;
                } else {
                    modbusCommand.valueHold[cmd[2] + i] = ((data[3 + i * 2] & 0xFF) << 8) | (data[4 + i * 2] & 0xFF);
                }
            }
        }
        modbusCommand.cmdList.remove(0);
        return modbusCommand.cmdList.isEmpty() ? 1 : 2;
    }

    //"站号 功能码 地址 [个数]"
    private static int[] parse(String command) {
        String[] parts = command.trim().split("\\s+");
        int[] cmd = new int[4];
        // Fields past the fourth are ignored; a non-decimal field throws NumberFormatException.
        for (int i = 0; i < parts.length && i < 4; i++) {
            cmd[i] = Integer.parseInt(parts[i]);
        }
        return cmd;
    }

    //高字节在前
    private static void put(byte[] buffer, int index, int value) {
        buffer[index] = (byte) (value >> 8);
        buffer[index + 1] = (byte) value;
    }
}
