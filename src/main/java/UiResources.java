/*
 * Holds shared fonts, text metrics for smallFont, and fixed Chinese text tables for place names,
 * dialogue, ranks and troop types. The metric fields are final and set once in the static block at
 * the end.
 */
import javax.microedition.lcdui.Font;

public final class UiResources {

    //字体
    public static final Font smallFont =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN , Font.SIZE_SMALL);
    public static final Font boldFont  =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD  , Font.SIZE_MEDIUM);
    public static final Font largeFont =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD      , Font.SIZE_LARGE);   
    /**
     * Row height for smallFont, one pixel less than its font height.
     */
    public static final int lineSpan;
    public static final int charWidth;
    private static final int baseline;//字符底座到上沿的距离
    public static final int textOffsetY;//居中
    
    //地点名
    public static final String[] placeNames =
    {
    	"",
        "九宫山室内",
        "九宫山",
        "九宫山脚下",
        "城镇",
        "美人坡",
        "上古迷阵",
        "九阴村",
        "九阴村野外",
        "九阴洞",
        "金轮国野外",
        "金轮国",
        "金轮国皇宫",
        "室内",
        "商店",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    };
    //缩进字符串
    public static String indentText = "  ";
    
    //对话
    public static String[][] dialogueLines = 
    {
        {
        	"战争……结束了",                                                                                                                                                                                   
            "帝国的危机解除了，帅的阴谋也失败了",
            "帝国现在有着睿智的君主，忠勇的臣子，将再次屹立在这片大陆的顶端！",
            "而我…会在这片土地过着自由刺激的佣兵生活。 ",
    	},
        
        {
            "",
    		"突然觉得佣兵也挺不错的，有着自由的生活。况且，有统帅大人…哦不，现在已经是元帅了。有他在陛下身边，帝国将再次屹立在大陆顶端！",

    		"我还是去找一些……咦？这是什么任务？  迷雾森林有发现巨龙的踪影？虽然觉得很扯，但是…很刺激啊！我要成为第一个杀死巨龙的佣兵之王！",
    	},
    };
    //权位名
    public static final String[] rankNames =
    {
   		"列兵",
        "军士长",
        "士官长",
        "准将",
        "统帅",
        "大元帅",
    };
    //兵种名
    public static final String[] troopNames =
    {
		"民兵",
   		"长矛兵",
        "刀盾兵",
        "弓箭手",
        "火弓手",
        "劲弩手",
        "攻城弩车",
	};
    static
    {
        // The metric finals are assigned here because each needs a call on smallFont, which is
        // already set by the field initializers above.
        lineSpan = smallFont.getHeight() - 1;
        // Pixel width of one full-width Chinese character in smallFont.
        charWidth = smallFont.stringWidth("宽");
        baseline = smallFont.getBaselinePosition();//字符底座到上沿的距离
        // Subtracts half the line span from the baseline: with height 16 and baseline 13, lineSpan
        // is 15 and textOffsetY is 13 - 7 = 6.
        textOffsetY = baseline - (lineSpan >> 1);//居中
    }
}
