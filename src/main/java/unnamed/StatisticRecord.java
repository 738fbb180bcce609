package unnamed;

/**
 * Queued by StatisticsStore as JSON through toJson and parse.
 */
public class StatisticRecord extends RegistryEntry {
    public String type;
    public long time;
    public String data;
}
