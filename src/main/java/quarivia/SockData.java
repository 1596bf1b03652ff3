/*
 * Builds one outgoing socket payload, copying the caller's bytes into a new buffer either
 * unchanged or wrapped in framing for certain PhoneCore connection modes. The constructor reads
 * the owner's connection type, bind count, encoding flag, marker and keys, and calls owner.encode
 * for longer payloads, so owner must be fully set up first. Consumers read the result from buffer
 * and length along with tag, channel and callback.
 */
package quarivia;

public class SockData
{
    String tag = "";
    int channel = 0;
    byte[] buffer = null;
    int length = 0;
    PhoneCore owner = null;
    SockListener callback = null;
    boolean withPrefix;
    
    public SockData() {
        this.withPrefix = false;
    }
    
    public SockData(final PhoneCore owner, final String tag, final int channel, final byte[] source, final int length, final SockListener callback, final boolean withPrefix) {
        this.length = 0;
        this.channel = 0;
        this.withPrefix = false;
        // A length or channel below 1 leaves an empty object with null buffer, owner and callback
        // and length 0.
        if (length < 1 || channel < 1) {
            return;
        }
        this.tag = tag;
        this.channel = channel;
        this.owner = owner;
        // The 30 spare bytes hold the framing around the payload: when it is copied raw that is at
        // most 6 header bytes, 1 prefix byte, 6 trailer bytes and 1 zero byte.
        this.buffer = new byte[length + 30];
        if (this.owner.encV2) {
            this.owner.log(5, "WARNING,using SockData while encv2");
        }
        // Framing applies only when encV2 is off and the connection type is 4 or 5, or 3 with at
        // least one binding; every other case copies the bytes unchanged.
        if (this.owner.encV2 || (this.owner.connType != 4 && this.owner.connType != 5 && (this.owner.connType != 3 || this.owner.bindCount <= 0))) {
            System.arraycopy(source, 0, this.buffer, 0, length);
            this.length = length;
        }
        else {
            // The payload is wrapped between two headers: either a marker with a random byte
            // xored against the session keys, or a fixed four byte sequence.
            int index = 0;
            // With protocolLevel 1, a 10 byte payload and withPrefix, the layout is 6 header
            // bytes, 1 prefix byte, the encoded payload, then 6 trailer bytes.
            if (PhoneCore.protocolLevel >= 1) {
                this.buffer[0] = this.owner.marker;
                this.buffer[1] = (byte)this.owner.random(1, 126);
                this.buffer[2] = (byte)(this.buffer[1] ^ this.owner.key1);
                this.buffer[3] = (byte)(this.buffer[1] ^ this.owner.key2);
                this.buffer[4] = (byte)(this.buffer[1] ^ this.owner.key3);
                this.buffer[5] = (byte)(this.buffer[1] ^ this.owner.key4);
                index = 6;
            }
            else {
                this.buffer[0] = 68;
                this.buffer[1] = 97;
                this.buffer[2] = 54;
                this.buffer[3] = 65;
                index = 4;
            }
            if (withPrefix) {
                this.buffer[index++] = 103;
            }
            // Payloads of four bytes or fewer are copied raw instead of going through encode.
            if (length > 4) {
                // encode returns how many bytes it wrote, which advances index past the payload.
                index += this.owner.encode(this.buffer, index, source, length, false);
            }
            else {
                System.arraycopy(source, 0, this.buffer, index, length);
                index += length;
            }
            if (PhoneCore.protocolLevel >= 1) {
                this.buffer[index + 0] = this.owner.marker;
                this.buffer[index + 1] = (byte)this.owner.random(1, 126);
                this.buffer[index + 2] = (byte)(this.buffer[index + 1] ^ this.owner.key1);
                this.buffer[index + 3] = (byte)(this.buffer[index + 1] ^ this.owner.key2);
                this.buffer[index + 4] = (byte)(this.buffer[index + 1] ^ this.owner.key3);
                this.buffer[index + 5] = (byte)(this.buffer[index + 1] ^ this.owner.key4);
                index += 6;
            }
            else {
                this.buffer[index + 0] = 68;
                this.buffer[index + 1] = 97;
                this.buffer[index + 2] = 54;
                this.buffer[index + 3] = 65;
                index += 4;
            }
            this.length = index;
            // The zero written after the data is not counted in length.
            this.buffer[this.length] = 0;
        }
        this.callback = callback;
        // withPrefix is stored as passed even on the unframed path, where no prefix byte was
        // written.
        this.withPrefix = withPrefix;
    }
}
