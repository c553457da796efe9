/*
 * Immutable value for one history entry, as read back from storage and written row by row in the
 * history CSV export.
 */
package top.obratro.sponsors.model;

public class SponsorshipRecord {
    /**
     * Epoch milliseconds; the export turns it into a Date, and history queries are bounded by
     * System.currentTimeMillis.
     */
    private final long timestamp;
    private final String playerName;
    private final String operationType;
    private final double amount;
    private final String operator;

    public SponsorshipRecord(long timestamp, String playerName, String operationType, double amount, String operator) {
        this.timestamp = timestamp;
        this.playerName = playerName;
        this.operationType = operationType;
        this.amount = amount;
        this.operator = operator;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getOperationType() {
        return operationType;
    }

    public double getAmount() {
        return amount;
    }

    public String getOperator() {
        return operator;
    }
}
