package protocol;

/**
 * The command id and sequence words of a WeChat AirSync packet header.
 */
public final class CmdHeader {
    public int nCmdId;
    public int nSeq;
}
