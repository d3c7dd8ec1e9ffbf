/*
 * Central static lookup tables for scenes and characters. Arrays map positions to resource
 * filenames, stats, palette rows and transition rows. Static methods turn an integer scene or
 * character id into a map or script filename, the following scene, yes/no flags or list
 * membership, and they fall back to a default for any id they do not list. Every member is static
 * and the class is abstract, so nothing is instantiated. The only state that changes at run time
 * is the two sprite caches that getCharacterSprite fills on first use, plus the two non-final mode
 * ints.
 */
package unnamed;

public abstract class StoryData {
	/**
	 * Non-final, so it can be reassigned at run time, but defaultModes below captures its value
	 * only once, during class initialization.
	 */
	public static int defaultMode=0;
	public static int activeMode=1;
	
	/**
	 * Two byte index groups, the first holding 0 through 7 and the second 8 through 10; each value
	 * appears in exactly one group.
	 */
	public final static byte[][] sceneIndexGroups=
	{{	0,1,2,3,4,5,6,7},
		{	8,9,10}};
	
	/**
	 * Holds the values of defaultMode and activeMode as they were when the class was initialized,
	 * {0,1}; reassigning either field later does not update this array.
	 */
	public static final int[] defaultModes={defaultMode,activeMode};
	
	// Tile sheet index to a filename.
	public final static String[] tileFiles={
		"tilesMonastery.is", "tilesWood.is", "tilesCemetery.is"};

	/**
	 * Parallel to preSkylineFiles: both hold four entries in the same order, so one index picks
	 * matching names, e.g. index 2 gives skylineBridges.is here and preSkylineBridges.is there.
	 */
	public final static String[] skylineFiles={
		"skylineMountains.is", "skylineCemetery.is", "skylineBridges.is", 	
		"skylineCastle.is"};
	
	public final static String preSkylineFiles[]={
		"preSkylineMountains.is", "preSkylineCemetery.is", "preSkylineBridges.is", 
		"preSkylineCastle.is"};

	/**
	 * Ten one-element rows where row i holds only i, for i from 0 to 9.
	 */
	public static final byte[][] characterIndices= {{0},{1},{2},{3},{4},{5},{6},{7},{8},{9}};
	/**
	 * Thirteen head sheet filenames, indexed by position; characterStats below also has thirteen
	 * rows.
	 */
	public static final String[] headFiles={
		"loneHeads.is",
		"headsMaster.is",
		"headsYoungWarriorHelmet.is",
		"headsYoungWarrior.is"
		, "headsBoldWarrior.is"
		,"headsGiak.is"
		,"headsGiakBold.is"
		,"headsGiakBoss.is"
		,"headsBlackKnight.is"
		,"headsPrince.is"
		, "headsArcher.is"
		, "headsArcher.is"
		, "wizardHeads.is"};
	
	/**
	 * Thirteen rows of seven ints each, read by row position; the trailing comma after the last
	 * row is legal Java and adds no row.
	 */
	public final static int[][] characterStats={
		{25,20,5,0,0,0,0},
		{0,100,0,20,100,100,100},
		{20,15,10,20,30,60,60},
		{20,15,10,25,30,60,80},
		{10,20,0,30,40,30,40},
		{15,25,0,60,50,50,65},
		{20,30,0,80,40,40,70},
		{10,30,0,80,100,0,80},
		{10,0,0,50,100,0,50},
		{10,30,0,10,30,50,30},		
		{30,0,0,20,100,0,80},
		{30,50,0,40,0,0,60},
		{10,30,0,25,100,0,50},
		
		
	};
/**
 * Twelve entries, the same length as defaultCounts, whose twelve entries are all 5.
 */
public final static int[] groupSizes={4,30,4,3,6,3,2,4,3,3,4,2};
	public final static int[] defaultCounts={5,5,5,5,5,5,5,5,5,5,5,5};
	
    /**
     * Returned by getSceneGroup(0); scene ids may appear in several of these lists, e.g. 7 is in
     * this list, townScenes and secondaryScenes.
     */
    public static final int[] sceneIdsA={5,7,11,12,19,20,26,28,49,52};	    
    /**
     * Returned by getSceneGroup(103).
     */
    public static final int[] forestScenes={0,1,2,3,21,23};
    /**
     * Returned by getSceneGroup for any group number other than 0 and 103.
     */
    public static final int[] townScenes={0,1,5,7,11,30,37};
    /**
     * Returned by getAltGroup(0).
     */
    public static final int[] primaryScenes={8,14,24,45};
    /**
     * Returned by getAltGroup(103).
     */
    public static final int[] secondaryScenes={4,7};
    /**
     * Returned by getAltGroup for any group number other than 0 and 103.
     */
    public static final int[] fallbackScenes={2,12,33};
	
	/**
	 * Sixteen tables of int rows. Row lengths vary, so readers must use each row's length rather
	 * than a fixed size. Each full row starts with 4080, or 1904 in one table. Many tables are
	 * padded with single-element {-1} rows up to nine rows, while three tables have only five rows
	 * and no padding, so the row count also differs between tables.
	 */
	public static final int[][][] paletteTables={
		{{4080,-15263977,-14734573,-13877988,-12823770,-9034202,-12709101,-11856105,-11905712,-8548984,-5723992,-14209478,-6865346,-11375814},
			{4080,-13877988,-11375814,-15263977,-12823770,-14209478,-11003109,-12709101,-9034202,-6865346,-11905712,-12698307,-8548984,-5723992},
			{4080,-14734573,-15263977,-12823770,-13877988,-11375814,-14209478,-12709101,-11003109,-6865346,-9034202,-12698307,-11905712,-8548984,-5723992},
			{4080,-12186612,-12624861,-10254528,-13752804,-15263977,-9365737,-7189705,-14736852,-13941475,-12163531,-9794217,-7161236,-11904439},
			{4080,-14209478,-15263977,-12624861,-10254528,-7161236,-14209478,-12624861,-12186612,-10986921,-6708843,-2959152,-10254528,-9365737,-7189705,-7161236},
			{4080,-14209478,-12624861,-10254528,-7161236,-15263977,-7189705,-3903400,-9687523,-2652046,-3902113,-8439000},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-14734573,-14864616,-13547733,-12050404,-15267576,-13888752,-10986921,-6708843,-2959152,-15197920,-10468812,-11770811},
			{4080,-14864616,-11770811,-15263977,-13547733,-15197920,-13888752,-15267576,-12050404,-10468812,-10986921,-12698307,-6708843,-2959152},
			{4080,-14734573,-15263977,-13547733,-14864616,-11770811,-15197920,-15267576,-13888752,-10468812,-12050404,-12698307,-10986921,-6708843,-2959152},
			{4080,-13888752,-13618903,-11908286,-15001319,-15263977,-12050404,-10468812,-15197920,-14864616,-13547733,-11770811,-9671068,-11904439},
			{4080,-15457776,-15263977,-14864616,-13547733,-11770811,-15001319,-13618903,-13888752,-10986921,-6708843,-2959152,-11908286,-12050404,-10468812,-3484189},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-15131097,-11707808,-8220520,-11447983,-15132391,-15132391,-11707808,-8220520,-5194813,-14209478,-8487298,-5194813},
			{4080,-11707808,-5194813,-15263977,-8220520,-14209478,-13553359,-15132391,-11447983,-8487298,-11707808,-12698307,-8220520,-5194813},
			{4080,-15131097,-15263977,-8220520,-11707808,-5194813,-14209478,-15132391,-13553359,-8487298,-11447983,-12698307,-11707808,-8220520,-5194813},
			{4080,-11257321,-11447983,-8487298,-13553359,-15263977,-8563424,-6518722,-11315364,-6972252,-3945773,-2168587,-4539718},
			{4080,-11707808,-15263977,-8220520,-5194813,-3155746,-11315364,-6972252,-12242925,-10986921,-6708843,-2959152,-3090723,-10009062,-8359885,-3484189},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-15131097,-11707808,-8220520,-10137027,-14739181,-14739181,-11707808,-8220520,-5194813,-14209478,-6455457,-5194813},
			{4080,-11707808,-5194813,-15263977,-8220520,-14209478,-12766939,-14739181,-10137027,-6455457,-11707808,-12698307,-8220520,-5194813},
			{4080,-15131097,-15263977,-8220520,-11707808,-5194813,-14209478,-14739181,-12766939,-6455457,-10137027,-12698307,-11707808,-8220520,-5194813},
			{4080,-11984343,-10137027,-6455457,-12766939,-15263977,-9686723,-7712689,-9409978,-4804218,-2500928,-1119003,-3425367},
			{4080,-14209478,-15263977,-10137027,-6455457,-3425367,-14209478,-10137027,-12242925,-10986921,-6708843,-2959152,-6455457,-10009062,-8359885,-4744581},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-13424598,-11780800,-9610145,-9610145,-12898768,-11780800,-11846348,-9281195,-6057853,-12898768,-6781817,-6781817},
			{4080,-11780800,-6781817,-15263977,-9610145,-12898768,-11780800,-12898768,-9610145,-6781817,-11846348,-14147291,-9281195,-6057853},
			{4080,-13424598,-15263977,-9610017,-11780800,-6781817,-12898768,-12898768,-11780800,-6781817,-9610145,-14147291,-11846348,-9281195,-6057853},
			{4080,-12186612,-11846348,-9281195,-14147291,-15263977,-9365737,-7189705,-13296887,-11589361,-10078697,-8764126,-6057853},
			{4080,-14543088,-15263977,-13688552,-12110293,-10202811,-13296887,-11589361,-14804198,-14804198,-13554645,-12041150,-10078697,-13554645,-12041150,-3484189},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-13424598,-11780800,-9610145,-9610145,-12898768,-11780800,-11514312,-8093348,-5527418,-12898768,-6781817,-6781817},
			{4080,-11780800,-6781817,-15263977,-9610145,-12898768,-11780800,-12898768,-9610145,-6781817,-11514312,-13027288,-8093348,-5527418},
			{4080,-13424598,-15263977,-9610017,-11780800,-6781817,-12898768,-12898768,-11780800,-6781817,-9610145,-13027288,-11514312,-8093348,-5527418},
			{4080,-14017760,-12633821,-9805760,-14804210,-15263977,-12703953,-11388099,-12501964,-9871281,-7898782,-6648718,-7238531},
			{4080,-14543088,-15263977,-13688552,-12110293,-10202811,-13619152,-12633821,-15263977,-15466496,-12640481,-9880516,-9805760,-12703953,5389117,-6452139},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-14734573,-14145496,-11776948,-6063979,-11324343,-9022870,-11440573,-7097213,-3022902,-14209478,-4681557,-10000537},
			{4080,-14145496,-10000537,-15263977,-11776948,-14145496,-11324343,-12709101,-9022870,-6063979,-11440573,-13612509,-7097213,-3022902},
			{4080,-14734573,-15263977,-11776948,-14145496,-10000537,-14209478,-11324343,-9022870,-4681557,-6063979,-13612509,-11440573,-7097213,-3022902},
			{4080,-15263977,-9022870,-6063979,-11324343,-15263977,-14145496,-11776948,-14931175,-14145496,-11776948,-10000537,-4681557},
			{4080,-13231073,-15263977,-11522253,-8892588,-5669759,-14931175,-14145496,-13627119,-11376568,-6967671,-3023668,-11776948,-11657698,-9878728,-8421505},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-14734573,-10528213,-5529010,-5075381,-11781088,-9940180,-5529010,-2501205,-65794,-11975397,-3823243,-2501205},
			{4080,-10528213,-2501205,-15263977,-13547733,-11975397,-8099528,-11781088,-5075381,-3823243,-5529010,-11975397,-2501205,-65794},
			{4080,-14734573,-15263977,-5529010,-10528213,-2501205,-11975397,-11781088,-8099528,-3823243,-5075381,-11975397,-5529010,-2501205,-65794},
			{4080,-5529010,-8493007,-5928896,-11714530,-15263977,-2501205,-65794,-13629175,-11071729,-7792873,-4972769,-2707118},
			{4080,-10528213,-15263977,-5529010,-2501205,-65794,-11714530,-8493007,-13629175,-8686025,-4212123,-1710398,-5928896,-11071729,-7792873,-3484189},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-14734573,-14864616,-13547733,-12050404,-15267576,-13888752,-10986921,-6708843,-2959152,-15197920,-10468812,-11770811},
			{4080,-14864616,-11770811,-15263977,-13547733,-15197920,-13888752,-15267576,-12050404,-10468812,-10986921,-12698307,-6708843,-2959152},
			{4080,-14734573,-15263977,-13547733,-14864616,-11770811,-15197920,-15267576,-13888752,-10468812,-12050404,-12698307,-10986921,-6708843,-2959152},
			{4080,-13888752,-13618903,-11908286,-15001319,-15263977,-12050404,-10468812,-15197920,-14864616,-13547733,-11770811,-9671068,-11904439},
			{4080,-15457776,-15263977,-14864616,-13547733,-11770811,-15001319,-13618903,-13888752,-10986921,-6708843,-2959152,-11908286,-12050404,-10468812,-3484189},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-14735338,-13096175,-11517661,-5413563,-10930649,-8498885,-8498885,-5413563,-3374244,-14280433,-3374244,-9478597},
			{4080,-13096175,-9478597,-15263977,-11517661,-14280433,-7579586,-10930649,-5413563,-3374244,-8498885,-10930649,-5413563,-3374244},
			{4080,-14735338,-15263977,-11517661,-13096175,-9478597,-14280433,-10930649,-7579586,-3374244,-5413563,-10930649,-8498885,-5413563,-3374244},
			{4080,-12709101,-13227490,-11386060,-14936808,-15263977,-10149342,-7974590,-14280433,-13096175,-11517661,-9478597,-9215406},
			{4080,-13030624,-15263977,-12110810,-10599115,-8822963,-14936808,-13227490,-13227490,-13227490,-13033700,-11324881,-11386060,-13033700,-11650511,-9675958},
			{-1},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-14128769,-10507580,-9715233,-4001793,-1443329,-13859934,-15263977,-12150861},
			{4080,-15263977,-14870684,-16744035,-15616296,-13884520,-11779630,-8439000,-5022138,-3902113,-14365972},
			{4080,-14870684,-13884520,-15263977,-11779630,-11194217,-9025084,-6719533,-3509473,-3096085,-20639,-4511,-16744035,-15616296,-14365972},
			{4080,-14870684,-13884520,-15263977,-8439000,-3902113,-5022138,-11779630},
			{4080,-9715233,-4001793,-1443329,-12150861,-14128769,-13859934,-15263977}
		},
		{{4080,-2662391,-10240,-402,-62,-30,-28672,-15263977,-19456},
			{4080,-16316665,-15658735,-15658735,-15066598,-15066598,-14211289,-10662072,-7768210,-6452092,-14211289},
			{4080,-15658735,-15066598,-16316665,-14211289,-10092543,-6815488,-3800576,-3123379,-851968,-24940,-12396,-15658735,-15066598,-14211289},
			{4080,-15658735,-15066598,-16316665,-10662072,-6452092,-7768210,-14211289},
			{4080,-402,-62,-30,-19456,-2662391,-28672,-15263977}
		},
		{{4080,-14404351,-13347840,-11899645,-10319608,-5485304,-10146304,-8964863,-9074136,-4929183,-1841784,-12494826,-3052008,-8412138},
			{4080,-11899645,-8412138,-14404351,-10319608,-12494826,-7849213,-10146304,-5485304,-3052008,-9074136,-10130152,-4929183,-1841784},
			{4080,-13347840,-14404351,-10319608,-11899645,-8412138,-12494826,-10146304,-7849213,-3052008,-5485304,-10130152,-9074136,-4929183,-1841784},
			{4080,-9428736,-10055162,-6962405,-11711229,-14404351,-5884671,-3441133,-13351412,-12093693,-9396718,-6436562,-3410365,-9072350},
			{4080,-12494826,-14404351,-10055162,-6962405,-3410365,-9428736,-7827154,-2892176,-68,-5884671,-3441133,-5588273,-9365737,-7189705,-3484189},
			{4080,-12494826,-10055162,-6962405,-3410365,-14404351,-3441133,-22224,-6268925,-15286,-20682,-4822519},
			{-1},
			{-1},
			{-1}
		},
		{{1904,1998001943,1998531347,1999387932,2000442150,2004231718,2000556819,2001409815,2001360208,2004716936,2007541928,1999056442,2006400574,2001890106},
			{1904,1999387932,2001890106,1998001943,2000442150,1999056442,2002262811,2000556819,2004231718,2006400574,2001360208,2000567613,2004716936,2007541928},
			{1904,1998531347,1998001943,2000442150,1999387932,2001890106,1999056442,2000556819,2002262811,2006400574,2004231718,2000567613,2001360208,2004716936,2007541928},
			{1904,2001079308,2000641059,2003011392,1999513116,1998001943,2003900183,2006076215,1998529068,1999324445,2001102389,2003471703,2006104684,2001361481},
			{1904,1999056442,1998001943,2000641059,2003011392,2006104684,2001560963,2004587184,2001079308,2002278999,2006557077,2010306768,2007677647,2003900183,2006076215,2009781731},
			{1904,1999056442,2000641059,2003011392,2006104684,1998001943,2006076215,2009362520,2003578397,2010613874,2009363807,2004826920},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-15263977,-14734573,2899228,3953446,7743014,-12709101,4921111,4871504,8228232,11053224,-14209478,9911870,5401402},
			{4080,2899228,5401402,-15263977,3953446,-14209478,5774107,-12709101,7743014,9911870,4871504,-12698307,8228232,11053224},
			{4080,-14734573,-15263977,3953446,2899228,5401402,-14209478,-12709101,5774107,9911870,7743014,-12698307,4871504,8228232,11053224},
			{4080,4590604,4152355,6522688,-13752804,-15263977,7411479,9587511,-14736852,2835741,4613685,6982999,9615980,4872777},
			{4080,-14209478,-15263977,4152355,6522688,9615980,-14209478,4152355,4590604,-10986921,10068373,13818064,6522688,7411479,9587511,9615980},
			{4080,-14209478,4152355,6522688,9615980,-15263977,9587511,12873816,-9687523,14125170,12875103,8338216},
			{-1},
			{-1},
			{-1}
		},
		{{4080,-2662391,-10240,-402,-62,-30,-28672,-15263977,-19456},
			{4080,-15990527,-14482942,-14482942,-11664123,-11664123,-10090745,-8439000,-5022138,-3902113,-10090745},
			{4080,-14482942,-11664123,-15990527,-10090745,-15990527,-14482942,-11664123,-11664123,-10090745,-14482942,-10090745,-14482942,-11664123,-10090745},
			{4080,-14482942,-11664123,-15990527,-8439000,-3902113,-5022138,-10090745},
			{4080,-402,-62,-30,-19456,-2662391,-28672,-15263977}
		}
	};


		/**
		 * Twenty-five rows of exactly three ints each, read by row position.
		 */
		public static final int[][] transitionTable={
			{2,10,5},{3,9,10},{10,2,5},
			{5,5,15},{5,1,3},{2,2,7},
			{3,3,3},{2,4,5},{5,5,2},
			{3,5,0},{1,8,2},{0,10,1},
	
			{0,0,10},{0,2,12},{0,0,0},
			{0,0,3},{2,4,0},{0,0,0},
			{0,2,0},{3,2,3},{5,4,1},
			{2,8,0},{6,3,4},{0,8,3},
			{0,0,0}
			
	};
	
	/**
	 * Builds a new five-element array on every call, so a caller may change the result without
	 * touching later results. Ids not listed, such as 2 or 50, get {2,1,0,0,0}. Several ids share
	 * one row, e.g. 12, 13, 14 and 30 all give {5,2,1,1,0}.
	 */
	public static final int[] getCharacterStats(final int character) {

		switch(character) {
		case 1: return new int[]{1,0,0,0,1};
		case 3: case 10: return new int[]{2,1,0,0,1};
		case 0: return new int[]{0,0,0,0,0};
		case 12: case 13: case 14: case 30: return new int[]{5,2,1,1,0};
		case 16: return new int[]{4,0,3,3,1};
		case 17: case 32: return new int[]{4,0,3,3,0};
		case 22: return new int[]{3,1,2,2,0};
		case 35: return new int[]{4,0,3,3,1};
		case 37: case 38: return new int[]{6,0,0,0,1};
		case 100: return new int[]{1,0,0,0,1};
		case 8: return new int[]{3,1,2,2,1};
		default: return new int[]{2,1,0,0,0};
		}
	}

	/**
	 * Never returns null: any scene without its own case, such as 11 or 24, gets "prueba.mp". Each
	 * scene that getKfsFile knows uses the same base name here, e.g. scene 27 maps to river.mp and
	 * river.kfs.
	 */
	public static final String getMapFile(final int scene) {

		switch(scene) {

		case 0: return "tutorial.mp";
		case 1: return "monasteryAttacked.mp";
		case 2: return "nearMonastery.mp";
		case 3: return "wizardFriend.mp";
		case 4: return "wizardFriendDialog.mp";
		case 5: return "guardInjured.mp";
		case 6: return "dagger.mp";
		case 7: return "daggerEmpty.mp";
		case 8: return "refugees.mp";
		case 10: return "princeAttacked.mp";
		case 16: return "battleFirst.mp";
		case 20: return "vordak.mp";
		case 21: return "acrossForest.mp";
		case 22: return "firstArcher.mp";
		case 27: return "river.mp";
		case 35: return "guardBoldDialog.mp";
		case 36: return "postPrince.mp";
		case 37: return "castleInside.mp";
		case 38: return "castleDialog.mp";
		case 100: return "presentation.mp";
		case 15: return "wayEnds.mp";
		case 17: return "battleSeccond.mp";
		case 18: return "archerCliff.mp";
		case 19: return "villageDevastated.mp";
		case 23: return "royalRoad.mp";
		case 25: return "archers.mp";
		case 28: return "cliff.mp";
		case 29: return "ermite.mp";
		case 32: return "guardsTraition.mp";
		case 12: return "cemeteryFirst.mp";
		case 13: return "cemeterySeccond.mp";
		case 14: return "cemeteryThird.mp";
		case 30: return "wizardEnemy.mp";
		case 9: return "hanged.mp";
		default: return "prueba.mp";

		}		
	}
	
	/**
	 * Unlike getMapFile, this returns null for every scene not listed, so callers must check for
	 * null before loading. Only ten scenes have a .kfs file.
	 */
	public static final String getKfsFile(int scene) {
		switch(scene) {
		case 0: return "tutorial.kfs";
		case 4: return "wizardFriendDialog.kfs";
		case 27: return "river.kfs";
		case 35: return "guardBoldDialog.kfs";
		case 38: return "castleDialog.kfs";

		case 30: return "wizardEnemy.kfs";
		case 20: return "vordak.kfs";
		case 10: return "princeAttacked.kfs";
		case 32: return "guardsTraition.kfs";
		case 1: return "monasteryAttacked.kfs";
		default: return null;
		}
	}

	/**
	 * Follows fixed chains. Starting from 0 it goes 0 to 1 to 2, and from 21 it goes 21 to 3 to 4.
	 * Any unlisted scene, including the chain ends 2 and 4, leaves the switch and reaches the
	 * final return of 1, so 4 leads back to 1.
	 */
	public static final int getNextScene(final int scene) {

		switch(scene) {

		case 0: return 1;
		case 1: return 2;
		case 20: return 6;
		case 16: return 35;
		case 21: return 3;
		case 3: return 4;
		case 35: return 17;
		case 8: return 5;
		case 37: return 38;
		case 10: return 36;

		}
		// Shared fallback for every scene id not handled in the switch above.
		return 1;
	}

	/**
	 * Lists the scenes where this returns false; every other id, including negative or unknown
	 * ones, gives true.
	 */
	public static final boolean isCombatAllowed(final int scene) {
		switch(scene) {
		case 0: case 1: case 5: case 27:
		case 23: case 28: case 29: case 100:
			return false;
		default: return true;
		}
	}
	
	/**
	 * The false set overlaps with isCombatAllowed but differs from it. Scene 4 is unrestricted
	 * here yet allows combat. Scene 1 is restricted here yet forbids combat. Unknown ids give
	 * true.
	 */
	public static final boolean isRestrictedScene(final int scene) {
		switch(scene) {
	
		case 4: case 5: case 27: case 28: case 0: case 23: case 29: case 37: case 38: case 100: return false;
		default: return true;
		}
		
		
	}
	
/**
 * True only for scene 22 and scene 13.
 */
public static final boolean isSpecialScene(final int sceneIndex) {
	if ((sceneIndex == 22) || (sceneIndex == 13)) return true;
	return false;
}

/**
 * Linear scan of the list that getSceneGroup picks. For example, group 103 with scene 21 scans
 * forestScenes, finds 21 and returns true. An unknown group number still scans townScenes.
 */
public static final boolean isInSceneGroup(final int sceneGroup, final int sceneIndex) {
	final int[] group=getSceneGroup(sceneGroup);
	for (int i=0;i<group.length;i++) if (sceneIndex == group[i]) return true;
	
	return false;
}

/**
 * Returns the shared static array itself, not a copy. A caller that writes into it changes the
 * result of every later lookup, since final only fixes the reference.
 */
public static final int[] getSceneGroup(final int sceneGroup) {
	if (sceneGroup == 0) return sceneIdsA;
	if (sceneGroup == 103) return forestScenes;
	return townScenes;
	
}

/**
 * Same scan as isInSceneGroup, but over the list getAltGroup picks; group 0 with scene 45 finds 45
 * in primaryScenes and returns true.
 */
public static final boolean isInAltGroup(final int sceneGroup, final int sceneIndex) {
	final int[] group=getAltGroup(sceneGroup);
	for (int i=0;i<group.length;i++) if (sceneIndex == group[i]) return true;
	
	return false;
}

/**
 * Like getSceneGroup, it returns the shared array rather than a copy, and any group other than 0
 * and 103 falls to fallbackScenes.
 */
public static final int[] getAltGroup(final int sceneGroup) {
	if (sceneGroup == 0) return primaryScenes;
	if (sceneGroup == 103) return secondaryScenes;
	return fallbackScenes;
}

/**
 * Only id 2 gives "wizard"; every other id, negative ones included, gives "loneWolf".
 * getCharacterSprite uses this name to pick the sprite.
 */
public static String getCharacterName(final int character) {
switch(character) {
case 2: return "wizard";
default: return "loneWolf";
}
}

/**
 * Filled on first request for any character other than 2, then returned for all of them; no shown
 * code clears it.
 */
private static AnimSprite loneWolfCache;
/**
 * Filled on the first request for character 2 and reused afterwards.
 */
private static AnimSprite wizardCache;
/**
 * Returns 1 or 2. Ids 1, 3, 4, 5, 6, 9 and 11 give 2; the ids listed for 1 and every unlisted id,
 * such as 13, give 1.
 */
public static final int getCharacterGroup(final int character) {
	switch(character) {
	case 0: case 2: case 7: case 8: case 10:
	case 12:
	
	return 1;
	case 1:case 3: case 4: case 5: case 6: case 9: case 11:

		return 2;
	default: return 1;
	}
}

/**
 * Uses exact, case-sensitive equals, so "giak" does not match GIAK and returns -1. "CAMERA" and
 * any unknown string both give -1, so callers cannot tell them apart by the result. A null
 * argument throws NullPointerException at the first equals call.
 */
public static final int parseCharacterType(final String stringId) {
	
	if (stringId.equals("CAMERA")) return -1;
	if (stringId.equals("LONEWOLF")) return 0;
	if (stringId.equals("MASTER")) return 1;
	if (stringId.equals("PRINCE")) return 7;
	if (stringId.equals("ROYAL_GUARD")) return 2;
	if (stringId.equals("ROYAL_GUARD_ENEMY")) return 3;
	if (stringId.equals("GIAK")) return 4;
	if (stringId.equals("GIAK_BOSS")) return 5;
	if (stringId.equals("DOOM_GUARD")) return 6;
	if (stringId.equals("PRINCE")) return 7;
	if (stringId.equals("ARCHER")) return 8;
	if (stringId.equals("ARCHER_ENEMY")) return 9;
	// KAI_SIR maps to 12, above the WIZARD and WIZARD_ENEMY ids 10 and 11.
	if (stringId.equals("KAI_SIR")) return 12;
	if (stringId.equals("WIZARD")) return 10;
	if (stringId.equals("WIZARD_ENEMY")) return 11;

	
	return -1;
}

/**
 * Pairs with parseCharacterType ids: ARCHER 8 and ARCHER_ENEMY 9 give tier 1, WIZARD 10 and
 * WIZARD_ENEMY 11 give tier 2, and every other type gives 0.
 */
public final static int getTierOf(final int characterType) {
	switch(characterType) {
	case 8: return 1;
	case 9: return 1;
	case 10: return 2;
	case 11: return 2;
	
	default: return 0;
	}
}

// Sprites are loaded once and cached: one for the wizard, one shared by everyone else.
public static final AnimSprite getCharacterSprite(ImageCache ic, int c) throws Exception{

	// The ImageCache argument is used only while building a sprite for the first time; later calls
	// return the cached sprite and ignore it. If the AnimSprite constructor throws, the assignment
	// does not happen and the cache stays null, so the next call tries again.
	if (c == 2){
		if (wizardCache==null) wizardCache=new AnimSprite(ic, getCharacterName(c), 10);
		return wizardCache;
	}
	
	// Every id other than 2, even -1, shares this single sprite, because getCharacterName returns
	// "loneWolf" for all of them.
	if (loneWolfCache==null) loneWolfCache=new AnimSprite(ic, getCharacterName(c), 18);
	return loneWolfCache;
}

/**
 * Only eight scenes have a nonzero level, from 2 to 4; e.g. scene 37 gives 4, and every other
 * scene falls out of the switch to 0.
 */
public static final int getBonusLevel(final int scene) {

	switch(scene) {
	case 25: return 3;
	
	case 29: return 3;
	case 33: return 2;
	case 37: return 4;
	case 41: return 2;
	case 45: return 4;
	case 49: return 4;
	case 53: return 2;
    }
	return 0;
}


/**
 * True only for scenes 5, 13 and 30.
 */
public static final boolean isEncounterScene(final int scene) {

	if (scene == 5) return true;
	if (scene == 13) return true;
	if (scene == 30) return true;
	return false;
}

/**
 * Adds 18 without any range check: offset 0 gives 18, 5 gives 23, and -18 gives 0.
 */
public final static int offsetToSceneId(final int groupOffset) {
	return groupOffset+18;
}

/**
 * Maps 19 to 23 to 0, 9 to 11 to 1, and 4 to 8 to 2. Any other scene leaves the switch and gets
 * -1, so callers must handle a negative result.
 */
public final static int getDifficultyTier(final int sceneIndex) {
	switch(sceneIndex) {
	case 19: case 20: case 21: case 22: case 23: return 0;
	case 9: case 10: case 11: return 1;
	case 4: case 5: case 6: case 7: case 8: return 2;
	
	}
	return -1;
}

/**
 * The outer switch picks a scene and the inner switch lists the actions allowed there. Each inner
 * switch returns on every path, so control never falls through into the next outer case. For
 * example, scene 116 with action 17 gives true, scene 116 with action 5 gives false, and any
 * unlisted scene gives false.
 */
public final static boolean isAllowedAction(final int sceneIndex, final int actionIndex) {
switch(sceneIndex) {

case 80:
switch(actionIndex) {
case 1: case 5: return true;
default: return false;
}
case 84:
	switch(actionIndex) {
	case 1: case 7: return true;
	default: return false;
	}
case 116:
	switch(actionIndex) {
	case 4: case 17: case 14: case 10: case 23: return true;
	default: return false;
	}
case 113:
	switch(actionIndex) {
	case 8: case 9: case 1: case 4: return true;
	default: return false;
	}
default: return false;
}
 	
}

/**
 * False only for 112, 115, 42 and 54. Of these, isLockedScene covers 112 and 115 and isRestScene
 * covers 54.
 */
public final static boolean isSafeScene(final int sceneIndex) {
	switch(sceneIndex) {
	case 112: case 115: case 42: case 54: return false;
	default: return true;
	}
}

/**
 * True only when the scene is 54.
 */
public final static boolean isRestScene(final int sceneIndex) {
	if ((sceneIndex == 54) || (sceneIndex==54)) return true;
	else return false;
}

/**
 * True only for scenes 112 and 115, the same pair that isSafeScene marks false.
 */
public final static boolean isLockedScene(final int sceneIndex) {
	if ((sceneIndex == 112) || (sceneIndex==115)) return true;
	else return false;
}


}
