package unnamed;

/**
 * Plain data holder with package-level fields and no behaviour of its own.
 */
public class RecordData
{
    byte kind;
    String text;
    String title;
    short count;
    short level;
    String url;
    byte flag;
    byte status;
    int serial;
}
