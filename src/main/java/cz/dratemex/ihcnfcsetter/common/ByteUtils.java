package cz.dratemex.ihcnfcsetter.common;

import java.text.DecimalFormat;

public class ByteUtils {

  /**
   * Each byte becomes 0x, two lowercase hex digits and a space. Negative bytes print unsigned: -1
   * gives "0xff ".
   */
  public static String toHexString(byte[] bytes) {
    String string = "";
    for (int i = 0; i < bytes.length; i++) string += String.format("0x%02x ", bytes[i]);
    return string;
  }

  /**
   * Skips one status byte plus offset bytes, then decodes the rest as UTF-8. Payload 02 'e' 'n'
   * 'h' 'i' with offset 2 gives "hi". An invalid range returns "".
   */
  public static String decodeString(byte[] payload, int offset) {
    String result = "";
    try {
      result = new String(payload, offset + 1, payload.length - offset - 1, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Sums only the first 31 bytes as signed values and returns the complement of the low byte, so
   * data must hold at least 31 bytes.
   */
  public static byte sumComplement(byte[] data) {
    int sum = 0;
    for (int i = 0; i < 31; i++) sum = sum + data[i];
    return (byte) ~sum;
  }

  /**
   * CRC-16 with polynomial 0x1083 and start value 0x0001, feeding each byte least significant bit
   * first. The last byteLength bytes are left out so the checksum slot does not affect the result.
   * The result is returned as {high, low}.
   */
  public static byte[] crc16(byte[] bytes, int byteLength) {
    int currentInByte; // holds input byte
    int iByte; // iterator for input message bytes
    int iBit; // iterator for bits inside input message byte
    int msb = 0; // most significant bit of the shift register before shifting
    int shiftReg = 0x0001; // shift register for CRC algorithm
    int polynomial = 0x1083; // generator polynomial

    for (iByte = 0; iByte < bytes.length - byteLength; iByte++) // for all bytes
    {
      // Sign extension of negative bytes does no harm, since only the low 8 bits are consumed.
      currentInByte = bytes[iByte];

      for (iBit = 0; iBit < 8; iBit++) // for all bits
      {
        msb = shiftReg & 0x8000; // determine the msb
        // Bits above 16 pile up here but never shift back down, so masking the result still yields
        // the 16-bit CRC.
        shiftReg = shiftReg << 1;

        if (msb != 0) // if msb is set
        shiftReg =
              (shiftReg | (currentInByte & 0x0001)) ^ polynomial; // XOR with polynomial after taking in the right most input bit
        else
          shiftReg =
              shiftReg
                  | (currentInByte
                      & 0x0001); // or right most bit into shift reg

        currentInByte = currentInByte >> 1; // shift input by one bit to go one further

      } // for all bits

    } // for all message bytes

    byte LSB = (byte) (shiftReg & 0xFF);

    byte MSB = (byte) ((shiftReg >> 8) & 0xFF);

    return new byte[] {MSB, LSB};
  }

  public static DecimalFormat decimalFormat = new DecimalFormat("##");
}
