/*
 * Plain data holder: package-visible fields only, with no methods or checks.
 */
package unnamed;

public class ItemEntry
{
    byte kind;
    String description;
    String title;
    short count;
    short iconId;
    String itemKey;
    byte durability;
    byte maxDurability;
    int repairPrice;
}
