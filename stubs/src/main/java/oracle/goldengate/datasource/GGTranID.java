/*
 * Stand-in for the GoldenGate Java adapter API: an operation's position in the trail.
 */
package oracle.goldengate.datasource;

public class GGTranID {

    private final long seqNo;
    private final long rba;

    private GGTranID(long seqNo, long rba) {
        this.seqNo = seqNo;
        this.rba = rba;
    }

    public static GGTranID getID(long seqNo, long rba) {
        return new GGTranID(seqNo, rba);
    }

    public long getSeqNo() {
        return seqNo;
    }

    public long getRBA() {
        return rba;
    }

    /** @return the position: the sequence number and the RBA, each zero-padded to 10 digits */
    @Override
    public String toString() {
        return String.format("%010d%010d", seqNo, rba);
    }
}
