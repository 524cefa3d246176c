/*
 * Working replacement for the watch maker's CRC library (not served by any registry). The callers
 * (WatchDataWriter, WatchDataForLogReceiver, BleConfigurationAirDataSequence) store the value low
 * byte first after the data and compare it on receipt.
 * The CRC is CRC-16/CCITT-FALSE (also called CRC-16/IBM-3740): polynomial 0x1021, initial value
 * 0xFFFF, no reflection, no final XOR; check value of "123456789" = 0x29B1.
 */
package jp.co.casio.crc;

public class CalcCrcApi {
    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL_VALUE = 0xFFFF;

    /**
     * @param length number of bytes from the start of {@code data} to take.
     * @param data   the bytes.
     * @return the CRC-16 of {@code data[0..length)}, 0..0xFFFF.
     */
    public static int crc(int length, byte[] data) {
        int crc = INITIAL_VALUE;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ POLYNOMIAL;
                } else {
                    crc <<= 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
