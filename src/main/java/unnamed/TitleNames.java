package unnamed;

/**
 * Title strings are kept as Unicode escapes; each trailing comment shows the characters they
 * render.
 */
public class TitleNames
{
    public static String titleOne = "\u5c11\u6797\u529b\u58eb"; //\u5c11\u6797\u529b\u58eb 少林力士
    public static String titleTwo = "\u6b66\u5f53\u4fa0\u5ba2"; //\u6b66\u5f53\u4fa0\u5ba2 武当侠客
    public static String titleThree = "\u5168\u771f\u9053\u58eb"; //\u5168\u771f\u9053\u58eb 全真道士
    public static String titleFour = "\u660e\u6559\u529b\u58eb"; //\u660e\u6559\u529b\u58eb 明教力士
    public static String titleFive = "\u767d\u83b2\u4fa0\u5ba2"; //\u767d\u83b2\u4fa0\u5ba2 白莲侠客
    public static String titleSix = "\u900d\u9065\u9053\u58eb"; //\u900d\u9065\u9053\u58eb 逍遥道士
}
