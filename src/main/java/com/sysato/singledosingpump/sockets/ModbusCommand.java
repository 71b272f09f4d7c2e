package com.sysato.singledosingpump.sockets;

import java.util.ArrayList;
import java.util.List;

/**
 * The one shared Modbus queue and the pump's values. A command is "unit function address [count]"
 * in decimal; the head of cmdList is the command being sent and answered.
 */
public class ModbusCommand {
    private static ModbusCommand instance;
    //CRC16校验结果：低字节、高字节
    public static int CRC16L;
    public static int CRC16H;
    //线圈 0-5
    public int[] valueCoil = new int[6];
    //保持寄存器 0-49
    public int[] valueHold = new int[50];
    //待发送的命令
    public List<String> cmdList = new ArrayList<>();

    public static ModbusCommand getInstance() {
        if (instance == null) {
            instance = new ModbusCommand();
        }
        return instance;
    }

    public void addCommand(String command) {
        cmdList.add(command);
    }

    public void clearCommand() {
        cmdList.clear();
    }

    /**
     * Modbus CRC16 (polynomial 0xA001, start 0xFFFF) of the first length bytes, into CRC16L and CRC16H.
     */
    public static void Funct_CRC16(byte[] buffer, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= buffer[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        CRC16L = crc & 0xFF;
        CRC16H = (crc >> 8) & 0xFF;
    }
}
