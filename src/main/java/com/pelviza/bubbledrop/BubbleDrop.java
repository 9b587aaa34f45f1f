/*
 * Runs a physics-based bubble-popping game: a single listener owns every screen, and a string
 * status field picks which one InitScreen builds into a scene2d Stage. Each game screen creates a
 * fresh Box2D world, drops randomly sized coloured circles above the visible area, and every
 * unpaused frame runs timer, touch selection, sprite sync and one physics step in that order.
 * Tapped bubbles are removed and scored after a short frame delay, and a seven-second timer checks
 * for a finished board. A results splash then saves the top-ten table, and mode, size and item
 * type are persisted through Preferences.
 */
package com.pelviza.bubbledrop;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;

/**
 * Also serves as the raw input processor and gesture listener; create registers it behind a
 * GestureDetector in one InputMultiplexer, and it forwards touches to the Stage by hand.
 */
public class BubbleDrop implements ApplicationListener, InputProcessor, GestureDetector.GestureListener {
	
	int                      W,H,bGameWidth,bGameHeight,buttonWidth,buttonHeight,cell,count;
	int                      countHelp,countHour,countItems,countMin,countRemove,countSec,countSel,countTime;
	int                      fw,fh,id,level,levelH,levelNum,levelNumPre,levelSaved,levelSpaceX,levelSpaceY;
	int                      levelStartX,levelStartY,levelW,levelX,levelY;
	int                      menuHeight,menuItems,menuNum,menuNumPre,menuSpace,menuStartX,menuStartY,menuWidth,menuX,menuY;
	int                      num,numItems,rnd,score,scoreClick,scoreItem,xStart,yStart;
	int[]                    mas,masLine;
	String                   Lang,status,str,message;
	String                   StringAuthor,StringClose,StringCredits,StringCut,StringEnterName,StringExit;
	String                   StringHelp,StringHelp1,StringHelp2,StringHelp3,StringLevel,StringLevels,StringLine;
	String                   StringMenu,StringNext,StringOptions,StringPlay,StringPlayer,StringScore,StringScores;
	String                   StringTotal,StringTryOnceMore;
	String[]                 masMode,masSize;
	Sound                    SoundDrop,SoundMenuEnter,SoundMenuSelect,SoundRemove,SoundSplash;
	Actor                    actor;
	boolean                  addHenge,buttonOver,create,down,found,left,musicPlay,paused,right,scoreSaved;
	boolean                  showHelp,showSplash,splash,timerEnd,touch,up;
	/**
	 * Physics-side scratch values; the render loop and layout code reuse these shared fields
	 * instead of locals, so any method may overwrite them.
	 */
	float                    angle,angleMesh,cs,timerSeconds,dist,distPre,distX,distY,dt,gunAngle;
	float                    mouseX,mouseY,rotY,size,sizeMin,ss,sx,sy,x1,x2,xPos,y1,y2,yPos;
	Vector2                  ap1,ap2,force;
	SpriteBatch              batch;
	Body                     body;
	BodyDef                  bodyDef;
	Image                    btn,btnMenu,btnMusic,btnPause,btnRestart,btnSound,img,imgBlock;
	OrthographicCamera       cam;
	CustomContactListener    contactListener;
	Box2DDebugRenderer       debugDraw;
	FixtureDef               fixtureDef;
	BitmapFont               font,fontTitle;
	GL20                     gl;
	Group                    grp,grpBG,grpCtrl,grpGame,grpSplash;
	Texture                  imgBGGame,imgBGMenu,imgBGOptions,imgBubbles,imgButtonBG,imgButtonMenu;
	Texture                  imgButtonMusic,imgButtonPause,imgButtonSound,imgEmpty,imgSplash,imgTitle;
	Input                    input;
	InputProcessor           inputProc;
	Label                    lbl,lblBubbles,lblFPS,lblScore;
	GameObject               objBMusic,objBPause,objBSound;
	ParticleEffect           parEffect,parEffect2;
	ParticleEmitter          parEmitter;
	PolygonShape             polyShape,shapePoly,shapePolygon;
	Preferences              prefs;
	TextureRegion            rect,rect2;
	CircleShape              shapeCircle;
	Stage                    stage;
	Input.TextInputListener  textListener;
	World                    world;
	/**
	 * Holds only bubble bodies, never the static border boxes, so counts, hit tests and the end
	 * check all see bubbles alone.
	 */
	Array<Body>              masBody = new Array<Body>();
	Array<GameObject>        masScores = new Array<GameObject>();
	Array<Integer>           masScoresLevel = new Array<Integer>();
	Array<Integer>           masStarsLevel = new Array<Integer>();
	Array<String>            masMenu = new Array<String>(6);
	GameObject               obj = new GameObject();
	GameObject               obj1 = new GameObject();
	GameObject               obj2 = new GameObject();
	GameObject               objMouse = new GameObject();
	GameObject               objStart = new GameObject();
	GameObject               objEnd = new GameObject();
	/**
	 * Box2D solver iterations passed to every world.step call.
	 */
	int                      velocityIterations = 8;
	int                      positionIterations = 3;
	/**
	 * Fixed simulated seconds per rendered frame; UpdateWorld uses this instead of dt, so
	 * simulated speed follows the frame rate.
	 */
	float                    timeStep = 0.08f;
	Vector2                  gravity = new Vector2(0, -10f);
	Vector2                  pos = new Vector2();
	Vector2                  pos2 = new Vector2();
	Vector3                  testPoint = new Vector3();
	FPSLogger                fps = new FPSLogger();
	/**
	 * Reference layout width and height; ss is the real width divided by WC, so at 720 px wide
	 * every design size is multiplied by 1.5.
	 */
	int                      WC = 480;
	int                      HC = 800;
	int                      idUniq = 0;
	int                      n = 0;
	/**
	 * Upper bounds for random colour and type draws in the body factories; CreateCircle then
	 * overwrites both with mode- and itemType-based values.
	 */
	int                      maxColor = 8;
	int                      maxType = 3;
	/**
	 * 0 is the normal round, 1 is the endless round in which DeleteItems adds one new bubble for
	 * each one removed.
	 */
	int                      gameType = 0;
	int                      itemType = 2;
	/**
	 * Index into masSize and the bubble-count table of InitItems, from 0 (320 small bubbles) to 4
	 * (40 large ones); persisted under the key "size".
	 */
	int                      itemSize = 2;
	/**
	 * Index into masMode; a round uses mode+3 colours, so 0 gives three colours and 3 gives six.
	 */
	int                      mode = 0;
	float                    DEG2RAD = 0.017453292f;
	float                    RAD2DEG = 57.29578f;
	/**
	 * Pixels per Box2D metre: body positions are multiplied by sc for sprites and shape sizes
	 * divided by it, so a 40 px bubble gets a radius of 2 m.
	 */
	float                    sc = 10f;
	float                    forceStep = 0;
	/**
	 * When true, ad visibility is toggled through the request handler on every menu, game and
	 * splash transition.
	 */
	boolean                  android = true;
	boolean                  doSleep = true;
	boolean                  soundPlay = true;
	boolean                  drawDebug = false;
	/**
	 * Preferences file name shared by LoadInfo, SaveInfo, LoadScores and SaveScores.
	 */
	String                   gameFolder = "bubbledrop";
	// collects the bodies whose fixtures contain testPoint
	QueryCallback            callback = new QueryCallback() {
		@Override
		public boolean reportFixture(Fixture fixture ) {
			boolean res = false;
			// Only bodies whose fixture really contains the point are kept; in QueryAABB a false
			// return ends the query, while true lets it continue to further fixtures.
			if( fixture.testPoint(testPoint.x, testPoint.y ) ) {
				masBody.add( fixture.getBody() );
				res = true;
			}
			return res;
		}
	};
	/**
	 * Receives showAds(true/false) calls; the constructor stores it and it is dereferenced without
	 * a null check whenever android is true.
	 */
	private IActivityRequestHandler myRequestHandler;
    
	public BubbleDrop(IActivityRequestHandler handler) {
 	   myRequestHandler = handler;
	}
	
	@Override
	public void create() {
		// status must be set before InitScreen runs at the end of create, because that call
		// branches on it.
		status = "menu";
		W = Gdx.graphics.getWidth();
		H = Gdx.graphics.getHeight();
		// Scale factor against the 480 px reference width; every size below is a design size times
		// ss, so at W=720 a 48 px button becomes 72 px.
		ss = (float) W / WC;
		
		bGameWidth  = (int) (48*ss);
		bGameHeight = (int) (48*ss);
		levelW      = (int) (80*ss);
		levelH      = (int) (48*ss);
		buttonWidth  = (int) (128*ss);
		buttonHeight = (int) (48*ss);
		levelSpaceX = (int) (16*ss);
		levelSpaceY = (int) (32*ss);
		menuWidth  = (int) (180*ss);
		menuHeight = (int) (48*ss);
		menuSpace  = (int) (8*ss);
		
		level = 1;
		gl = Gdx.graphics.getGL20();
		// The camera is sized in metres (W/sc by H/sc) and centred on the screen, so cam.combined
		// maps Box2D coordinates for the debug renderer and the point query.
		cam = new OrthographicCamera(W/sc,H/sc);
		cam.position.set(W/2/sc,H/2/sc,0);
		batch = new SpriteBatch();
		stage     = new Stage(new StretchViewport(W,H));
		grpBG     = new Group();
		grpCtrl   = new Group();
		grpGame   = new Group();
		grpSplash = new Group();
        // The GestureDetector is added first, so it sees each event before this class does; both
        // return false, so events keep flowing to the next processor.
        InputMultiplexer multi = new InputMultiplexer();
        GestureDetector gesture = new GestureDetector(this);
        multi.addProcessor(gesture);
        multi.addProcessor(this);
		input = Gdx.app.getInput();
        input.setInputProcessor(multi);
		// Lets keyDown receive the Android BACK key instead of the system closing the activity.
		input.setCatchBackKey(true);
		prefs = Gdx.app.getPreferences(gameFolder);		
		// Fills the menu labels and text strings; it must run before InitScreen, which reads
		// menuItems and masMenu.
		Init();		
		font = new BitmapFont(Gdx.files.internal("data/fonts/font.fnt"),false);
		fontTitle = new BitmapFont(Gdx.files.internal("data/fonts/font.fnt"),false);
		font.getData().setScale(0.4f*ss);
		fontTitle.getData().setScale(0.5f*ss);
        obj = new GameObject();

        imgBGGame   = new Texture(Gdx.files.internal("data/images/bgGame.jpg"));
		imgBGMenu    = new Texture(Gdx.files.internal("data/images/bgMenu.jpg"));
		imgBGOptions    = new Texture(Gdx.files.internal("data/images/bgOptions.jpg"));
		imgBubbles    = new Texture(Gdx.files.internal("data/images/items.png"));
        imgButtonBG    = new Texture(Gdx.files.internal("data/images/buttonBG.png"));
		imgButtonMenu    = new Texture(Gdx.files.internal("data/images/ButtonMenu.png"));
		imgButtonMusic   = new Texture(Gdx.files.internal("data/images/ButtonMusic.png"));
		imgButtonPause   = new Texture(Gdx.files.internal("data/images/ButtonPause.png"));
		imgButtonSound   = new Texture(Gdx.files.internal("data/images/ButtonSound.png"));
		imgEmpty    = new Texture(Gdx.files.internal("data/images/empty.png"));
		imgSplash    = new Texture(Gdx.files.internal("data/images/splash.png"));
		imgTitle    = new Texture(Gdx.files.internal("data/images/title.png"));

		// Stored settings and scores are loaded before the first screen so the mode and size
		// pickers highlight the saved choice.
		LoadInfo();
		InitAudio();
		// Built last because menu building needs fonts, textures and sounds already loaded.
		InitScreen();

	}
	
	@Override
	public void dispose() {
		// world and debugDraw exist only after a game screen has been shown, hence the null
		// checks; the other resources are always created in create.
		if(debugDraw != null) {
			debugDraw.dispose();
		}
		if(world != null) {
			world.dispose();
		}
		font.dispose();
		fontTitle.dispose();
        imgBGGame.dispose();
		imgBGMenu.dispose();
		imgBGOptions.dispose();
		imgBubbles.dispose();
        imgButtonBG.dispose();
		imgButtonMenu.dispose();
		imgButtonMusic.dispose();
		imgButtonPause.dispose();
		imgButtonSound.dispose();
		imgEmpty.dispose();
		imgSplash.dispose();
		imgTitle.dispose();

		SoundDrop.dispose();
		SoundMenuSelect.dispose();
		SoundMenuEnter.dispose();
		SoundRemove.dispose();
		SoundSplash.dispose();
	}

    /**
     * Creates the option labels, the English strings and the main menu entries. The masMenu order
     * fixes the actor names bMenu0 to bMenu6 that the menu click handler dispatches on, so
     * reordering entries changes which action each button fires.
     */
    public void Init() {
		
		masMode      = new String[4];
		masMode[0]   = "3 COLORS";
		masMode[1]   = "4 COLORS";
		masMode[2]   = "5 COLORS";
		masMode[3]   = "6 COLORS";
		masSize      = new String[5];
		masSize[0]   = "TINY";
		masSize[1]   = "SMALL";
		masSize[2]   = "MEDIUM";
		masSize[3]   = "LARGE";
		masSize[4]   = "HUGE";		
	    Lang         = "en";
	    // Lang is assigned the literal just above, so this branch always runs and every String*
	    // field is set before it is read.
	    if(Lang == "en") { 
			StringAuthor      = "Pat Sample";
			StringClose       = "CLOSE"; 
			StringCredits     = "CREDITS";
			StringCut         = "Cuts";
			StringEnterName   = "enter your name";
			StringExit        = "EXIT";
			StringHelp        = "HELP";
			StringLevel       = "Level";
			StringLevels      = "LEVELS";
			StringLine        = "Line";
			StringMenu        = "MENU";
			StringNext        = "NEXT";
			StringOptions     = "OPTIONS";
			StringPlay        = "PLAY";
			StringPlayer      = "Player";
			StringScore       = "Score";
			StringScores      = "SCORES";
			StringTotal       = "Total";
			StringTryOnceMore = "TRY ONCE MORE!";
		
            StringHelp1 =   "Try to remove all bubbles.";
            StringHelp2 =   "Touch them and they will burst.";
            StringHelp3 =   "Get higher score for the number.";
		}
		
		masMenu.clear();
		masMenu.add("PLAY");
		masMenu.add("INFINITE");
		masMenu.add("BUBBLES");
		masMenu.add("MODE");
		masMenu.add("SIZE");
		masMenu.add(StringScores);
		masMenu.add("INFO");
		// Cached count drives both the menu loop and its vertical centring.
		menuItems = masMenu.size;
	}
	
	/**
	 * Rebuilds the whole stage from scratch for the current status: all four groups are emptied,
	 * refilled by the builder for that screen, then re-added. Any screen other than the menu also
	 * gets the top-right menu button.
	 */
	public void InitScreen() {	
		stage.clear();
		grpBG.clear();
		grpCtrl.clear();
		grpGame.clear();
		grpSplash.clear();
		if(status.equals("menu")) {
			InitBG(imgBGMenu);
			InitTitle();
			InitMenu();
		}
		else if(status.equals("select")) {
			InitBG(imgBGOptions);
			InitType();
		}		
		else if(status.equals("mode")) {
			InitBG(imgBGOptions);
			InitMode();
		}		
		else if(status.equals("size")) {
			InitBG(imgBGOptions);
			InitSize();
		}		
		else if(status.equals("game")) {
			InitScreenGame();
		}
		else {
			InitBG(imgBGOptions);
			if(status.equals("scores")) { InitTextScores(); }
			if(status.equals("info")) { InitTextHelp(); }
		}		
		if(!status.equals("menu")){	InitButtonMenu();	}
		// Add order sets draw order and hit priority: later groups draw on top and receive touches
		// first, so splash covers controls, which cover game items.
		stage.addActor(grpBG);
		stage.addActor(grpGame);
		stage.addActor(grpCtrl);
		stage.addActor(grpSplash);
	}
	
	/**
	 * Builds the in-game counters; it reads btnPause's position, so InitButtonPause must run
	 * first. The FPS label is created here but is not added to any group.
	 */
	public void InitText() {
		
		lblFPS = new Label(" ", new Label.LabelStyle(fontTitle, fontTitle.getColor()));
		lblFPS.setX(12*ss);
		lblFPS.setY(H-3*lblFPS.getHeight());

		lblBubbles = new Label("Bubbles: ", new Label.LabelStyle(font, font.getColor()));
		lblBubbles.setX(btnPause.getX()+bGameWidth+16*ss);
		lblBubbles.setY(H-1.4f*lblBubbles.getHeight());
		grpCtrl.addActor(lblBubbles);
		
		lblScore = new Label(StringScore+": ", new Label.LabelStyle(font, font.getColor()));
		// The score label sits a fixed 112 design pixels right of the bubbles label's initial
		// width, so it does not shift as the bubble count text grows.
		lblScore.setX(lblBubbles.getX()+lblBubbles.getWidth()+112*ss);
		lblScore.setY(lblBubbles.getY());
		grpCtrl.addActor(lblScore);
	}
	
	/**
	 * Lays out one button plus a centred, non-touchable label for each menu entry, stacked
	 * top-down and centred vertically with a 96 design-pixel offset for the title.
	 */
	public void InitMenu() {
		
		n            = 0;
		menuStartX   = (W - menuWidth) / 2;
		// Example at ss=1, H=800, seven items of 48+8 px: (800+96-7*56+8)/2 = 256, so item 0 has
		// menuY 304 and is placed at y=800-304=496.
		menuStartY   = (int)((H + 96*ss - menuItems*(menuHeight + menuSpace) + menuSpace) / 2f);
		for (int i = 0; i < menuItems; i++) {
			menuX = menuStartX;
			// menuY is measured from the top edge; adding menuHeight makes it the button's lower
			// edge, which H-menuY converts to Stage's bottom-up y.
			menuY = menuStartY + n*(menuHeight + menuSpace) + menuHeight;
			// The button texture holds two states side by side; the left half is the normal face
			// used here.
			rect  = new TextureRegion(imgButtonBG, 0, 0, imgButtonBG.getWidth() / 2, imgButtonBG.getHeight());
			rect2 = new TextureRegion(imgButtonBG, imgButtonBG.getWidth() / 2, 0, imgButtonBG.getWidth() / 2, imgButtonBG.getHeight());

			img = new Image(rect);
			img.setName("bMenu"+n);
			img.setWidth(menuWidth);
			img.setHeight(menuHeight);
			img.setX(menuX);
			img.setY(H-menuY);

			img.addListener(new ClickListener() {
			   @Override
			   public void clicked(InputEvent event,float x,float y) {  
				   // Dispatch uses the clicked actor's name; labels above are not touchable, so
				   // the target is always the button image.
				   str = event.getTarget().getName();
				   PlaySound(SoundMenuSelect);
				   if(android){
					   myRequestHandler.showAds(false);
				   }				   
				   // Both play entries go straight into a round; gameType 1 makes DeleteItems
				   // refill removed bubbles.
				   if(str.equals("bMenu0")) { 
					   status = "game";
					   gameType = 0;
				   }
				   if(str.equals("bMenu1")) { 
					   status = "game";
					   gameType = 1;
				   }			   
				   if(str.equals("bMenu2")) { status = "select"; }
				   if(str.equals("bMenu3")) { status = "mode"; }
				   if(str.equals("bMenu4")) { status = "size"; }
				   if(str.equals("bMenu5")) { status = "scores"; }
				   if(str.equals("bMenu6")) { status = "info"; }
				   // Rebuilding here clears the stage, including the image that owns this
				   // listener.
				   InitScreen();
			   }
			});				
			
			grpGame.addActor(img);
			
			lbl = new Label(masMenu.get(i), new Label.LabelStyle(font, font.getColor()));
		    lbl.setX(img.getX()+(img.getWidth()-lbl.getWidth())/2);
		    lbl.setY(img.getY()+(img.getHeight()-lbl.getHeight()+3*ss)/2);
		    // Disabled so taps on the text fall through to the button under it.
		    lbl.setTouchable(Touchable.disabled);
			grpGame.addActor(lbl);
			
			n++;
		}
	}

	
	public void EndGame() {
		ShowScore();
	}
	
	/**
	 * scoreSaved is only ever set true in this class, so only the first call saves and inserts the
	 * score; later calls just switch to the scores screen. InitScreen then clears the stage and
	 * rebuilds the score labels from status "scores".
	 */
	public void ShowScore() {
		if(!scoreSaved){
			scoreSaved = true;
			SaveScores(); 
			InitTextScores();
		}
		status = "scores";
		InitScreen();
	}
	
	/**
	 * Each key is read only if present, so a first run keeps the field defaults: mode 0, itemSize
	 * 2, itemType 2.
	 */
	public void LoadInfo() {
		if(prefs.contains("mode")) { 
			mode = prefs.getInteger("mode");
		}		
		if(prefs.contains("size")) { 
			itemSize = prefs.getInteger("size");
		}
		if(prefs.contains("type")) { 
			itemType = prefs.getInteger("type");
		}
		LoadScores();
	}
	
	/**
	 * Always yields exactly ten entries; missing keys come back as Preferences defaults, 0 for
	 * scores and an empty string for names.
	 */
	public void LoadScores() {
		masScores.clear(); 
		masStarsLevel.clear(); 
        for (int i = 0; i < 10; i++) {
            obj             = new GameObject();
			obj.score       = prefs.getInteger("scores" + (i + 1));
            obj.textPlace   = Integer.toString(i+1);
            obj.textUser    = prefs.getString("player" + (i + 1));
            obj.textScores  = Integer.toString(obj.score);
            masScores.add(obj);
        }	
	}
	
	/**
	 * Writes all three settings together and flushes so they survive a restart; called from each
	 * option picker before returning to the menu.
	 */
	public void SaveInfo() {
		prefs.putInteger("mode", mode);
    	prefs.putInteger("size", itemSize);
    	prefs.putInteger("type", itemType);
		prefs.flush();
	}
	
	/**
	 * Inserts the current score into the ten-entry table at the first place whose score it ties or
	 * beats, pops the last entry to keep ten rows, then rewrites every row to Preferences.
	 */
	public void SaveScores() {
        for (int i = 0; i < masScores.size; i++) {
            obj = masScores.get(i);
            // A score of zero is never recorded. Example: table 50, 30, 20 and score 30 inserts at
            // index 1, ahead of the older 30, and the old tenth row is dropped.
            if (score>0 && score >= obj.score) {
                obj2             = new GameObject();
                obj2.score       = score;
                obj2.textPlace   = Integer.toString(i + 1);
                obj2.textUser    = "Player";
                obj2.textScores  = Integer.toString(score);
                masScores.insert(i, obj2);
				masScores.pop();
                break;
            }
		}
		// Every row is written back even when nothing was inserted, keyed scores1..scores10 and
		// player1..player10 to match LoadScores.
		for (int i = 0; i < masScores.size; i++) {
			obj = masScores.get(i);
			prefs.putInteger("scores" + (i + 1), obj.score);
			prefs.putString("player" + (i + 1), obj.textUser);
		}
		prefs.flush();
	}
	
	/**
	 * Renders the table as three label columns, with each row one title-font line below the
	 * previous and the block centred around mid-screen.
	 */
	public void InitTextScores() {
   		for (int i = 0; i < masScores.size; i++) {
            obj = masScores.get(i);
			
			// Place
			Label lblNum = new Label(Integer.toString(i+1)+".", new Label.LabelStyle(fontTitle, fontTitle.getColor()));
		    lblNum.setX((W-W*0.6f)/2);
		    // Row 0 sits 4.5 lines above the vertical centre, so the ten rows span about the
		    // middle of the screen.
		    lblNum.setY((H+fontTitle.getLineHeight()*9)/2-fontTitle.getLineHeight()*i);
		    lblNum.setTouchable(Touchable.disabled);
			grpGame.addActor(lblNum);
			
			// Player
			Label lblName = new Label(obj.textUser, new Label.LabelStyle(fontTitle, fontTitle.getColor()));
		    lblName.setX(lblNum.getX()+60*ss);
		    lblName.setY(lblNum.getY());
		    lblName.setTouchable(Touchable.disabled);
			grpGame.addActor(lblName);
			
			// Score
			Label lblScore = new Label(obj.textScores, new Label.LabelStyle(fontTitle, fontTitle.getColor()));
		    lblScore.setX(lblNum.getX()+260*ss);
		    lblScore.setY(lblNum.getY());
		    lblScore.setTouchable(Touchable.disabled);
			grpGame.addActor(lblScore);
		}
	}
	
	/**
	 * Top-right button that returns to the menu; it uses the right half of its two-state texture.
	 */
	public void InitButtonMenu() {
		rect    = new TextureRegion(imgButtonMenu, 0, 0, imgButtonMenu.getWidth() / 2, imgButtonMenu.getHeight());
		rect2    = new TextureRegion(imgButtonMenu, imgButtonMenu.getWidth() / 2, 0, imgButtonMenu.getWidth() / 2, imgButtonMenu.getHeight());
		btnMenu = new Image(rect2);
		btnMenu.setWidth(bGameWidth);
		btnMenu.setHeight(bGameHeight);
		btnMenu.setX(W-btnMenu.getWidth() - 4*ss);
		btnMenu.setY(H-btnMenu.getHeight() - 4*ss);
		btnMenu.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				str = event.getTarget().getName();
				// Ignored while paused or while the results splash is up, so the splash's own
				// close button decides what comes next.
				if(!paused && !splash) {
					paused = false;
					PlaySound(SoundMenuSelect);
					ExitToMenu();
				}
			}
		});			
		grpCtrl.addActor(btnMenu);
	}
	
	/**
	 * Clearing paused and splash first matters: the menu rebuild would otherwise carry a frozen
	 * state into the next round.
	 */
	public void ExitToMenu() {
		status = "menu";
		paused = false;
		splash = false;
		InitScreen();
		if(android){
			myRequestHandler.showAds(true);
		}
	}
	
	/**
	 * Pause toggle in the top-left corner; the texture half reflects the current paused state, and
	 * the click rebuilds the button so its face flips.
	 */
	public void InitButtonPause() {
		rect    = new TextureRegion(imgButtonPause, 0, 0, imgButtonPause.getWidth() / 2, imgButtonPause.getHeight());
		rect2    = new TextureRegion(imgButtonPause, imgButtonPause.getWidth() / 2, 0, imgButtonPause.getWidth() / 2, imgButtonPause.getHeight());
		
		if(!paused) { btnPause = new Image(rect2);	}
		else { btnPause = new Image(rect);	}
		btnPause.setWidth(bGameWidth);
		btnPause.setHeight(bGameHeight);
		btnPause.setX(4*ss);
		btnPause.setY(H-bGameHeight - 4*ss);	
		grpCtrl.addActor(btnPause);
		
		btnPause.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event,float x,float y) {
				str = event.getTarget().getName();
				// Blocked while the splash is shown, because ShowSplash sets paused itself and a
				// toggle here would resume play under the panel.
				if(!splash) {
					PlaySound(SoundMenuSelect);
					paused = !paused;
					// The old image is removed before InitButtonPause adds a fresh one with the
					// other texture half and a new listener.
					grpCtrl.removeActor(btnPause);
					InitButtonPause();
				}
			}
		});			
	}
	
	/**
	 * Positions and listens on the existing btnMusic image, two button slots right of the pause
	 * button; clicking flips musicPlay and rebuilds it.
	 */
	public void InitButtonMusic() {
		rect    = new TextureRegion(imgButtonMusic, 0, 0, imgButtonMusic.getWidth() / 2, imgButtonMusic.getHeight());
		rect2    = new TextureRegion(imgButtonMusic, imgButtonMusic.getWidth() / 2, 0, imgButtonMusic.getWidth() / 2, imgButtonMusic.getHeight());
		
		btnMusic.setWidth(bGameWidth);
		btnMusic.setHeight(bGameHeight);
		btnMusic.setX(btnPause.getX() + 2*(btnMusic.getWidth()+4*ss));
		btnMusic.setY(H-btnMusic.getHeight() - 3*ss);			
		
		grpCtrl.addActor(btnMusic);
		
		btnMusic.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event,float x,float y) {
				str = event.getTarget().getName();
				PlaySound(SoundMenuSelect);
				if(!paused && !splash) {
					musicPlay = !musicPlay;
					grpCtrl.removeActor(btnMusic);
					InitButtonMusic();
				}
			}
		});					
	}
	
	/**
	 * Sound toggle placed one button height plus a gap below the pause button, so InitButtonPause
	 * must run first.
	 */
	public void InitButtonSound() {
		rect    = new TextureRegion(imgButtonSound, 0, 0, imgButtonSound.getWidth() / 2, imgButtonSound.getHeight());
		rect2    = new TextureRegion(imgButtonSound, imgButtonSound.getWidth() / 2, 0, imgButtonSound.getWidth() / 2, imgButtonSound.getHeight());
		// Right half when muted, left half when sound is on.
		if(!soundPlay) { btnSound = new Image(rect2);	}
		else { btnSound = new Image(rect);	}
		btnSound.setWidth(bGameWidth);
		btnSound.setHeight(bGameHeight);
		btnSound.setX(btnPause.getX());
		btnSound.setY(btnPause.getY()-(btnSound.getHeight() + 4*ss));
		grpCtrl.addActor(btnSound);
		btnSound.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event,float x,float y) {
				str = event.getTarget().getName();
				PlaySound(SoundMenuSelect);
				if(!paused && !splash) {
					// PlaySound checks this flag, so muting silences every effect played through
					// it.
					soundPlay = !soundPlay;
					grpCtrl.removeActor(btnSound);
					InitButtonSound();
				}
			}
		});			
	}
	
	/**
	 * Loads two particle effects from the internal particles folder and starts them 64 px either
	 * side of the screen centre.
	 */
	public void InitParticles() {
		parEffect  = new ParticleEffect();
		parEffect.load(Gdx.files.internal("data/particles/par1"), Gdx.files.internal("data/particles"));
		parEffect.setPosition(W / 2 + 64, H / 2);
		parEffect.start();
		
		parEffect2 = new ParticleEffect();
		parEffect2.load(Gdx.files.internal("data/particles/par2"), Gdx.files.internal("data/particles"));
		parEffect2.setPosition(W / 2 - 64, H / 2);
		parEffect2.start();
	}
	
	public void InitAudio() {
		SoundDrop         = NewSound("data/sounds/drop.wav");
		SoundMenuSelect   = NewSound("data/sounds/menuSelect.wav");
		SoundMenuEnter    = NewSound("data/sounds/menuEnter.wav");
		SoundRemove       = NewSound("data/sounds/remove.wav");
		SoundSplash       = NewSound("data/sounds/splash.wav");
	}
	
	/**
	 * Both loaders resolve the path as an internal asset file.
	 */
	public Music NewMusic(String File) {
		return Gdx.audio.newMusic(Gdx.files.getFileHandle(File, Files.FileType.Internal));
	}
	
	public Sound NewSound(String File) {
		return Gdx.audio.newSound(Gdx.files.getFileHandle(File, Files.FileType.Internal));
	}
	
	/**
	 * Order matters: the world must exist before the border and items create bodies, and the pause
	 * button before the sound button and labels that are placed relative to it. StartUp then
	 * zeroes the round counters.
	 */
	public void InitScreenGame() {
		InitWorld();
		InitBG(imgBGGame);
		InitBorder();
		InitItems();
		InitButtonPause();
		InitButtonSound();
		InitText();
		StartUp();
	}
	
	public void StartUp() {
		timerSeconds = 0;
        countItems   = 0;
        countRemove  = 0;
        score        = 0;
        touch        = false;
	}
	
	/**
	 * Stretches a texture to fill the screen in the background group.
	 */
	public void InitBG(Texture img){
		actor = new Image(img);
		actor.setWidth(W);
		actor.setHeight(H);
		grpBG.addActor(actor);
	}
	
	public void InitTitle(){
		int row = 0;
		// Selects the row of the title texture by language, 128 px per row.
		if(Lang=="en"){ row = 0; }
		if(Lang=="ru"){ row = 1; }
		rect     = new TextureRegion(imgTitle, 0, row*128, 512, 128);
		actor    = new Image(rect);
        actor.setWidth(W*0.9f);
        actor.setHeight(128*ss);
        actor.setX((W-actor.getWidth())/2);
        actor.setY(H-actor.getHeight()*1);
		grpGame.addActor(actor);
	}
		
    public void InitWorld() {
    	contactListener = new CustomContactListener();
        // A new physics world is created each time a game screen is built, and the last one let go.
        if(world != null) { world.dispose(); }
        if(debugDraw != null) { debugDraw.dispose(); }
        world           = new World(gravity, doSleep);
        world.setContactListener(contactListener);
		debugDraw       = new Box2DDebugRenderer();
	}
	
    /**
     * Rebuilds the bubble list for a fresh round. The bubble count falls as size rises: itemSize 0
     * gives 320 bubbles, 4 gives 40.
     */
    public void InitItems() {
		masBody.clear();
		// Smallest diameter in pixels; example itemSize 2 at ss=1 gives 32, and AddItem picks
		// diameters in [32, 96).
		sizeMin = (itemSize+2)*8*ss;
        if(itemSize==0){ num = 320; }
        if(itemSize==1){ num = 160; }
        if(itemSize==2){ num = 80; }
        if(itemSize==3){ num = 60; }
        if(itemSize==4){ num = 40; }
		for (int i=0; i < num; i++) {
			AddItem();
		}
	}
	
    /**
     * Spawns one dynamic bubble at a random spot above the screen so it falls in under gravity.
     */
    public void AddItem() { 
		size = (float) (Math.random() * 2 * sizeMin) + sizeMin;

        // Keeps the centre at least 1.2 diameters from each side wall; example W=480, size 40 puts
        // x in [48, 432).
        xPos  = (float) (Math.random() * (W - 2.4f * size) + 1.2f * size);
        // Starts between 1.1 and 2.1 screen heights, above the view, so bubbles drop in staggered.
        yPos  = (float) (Math.random() * H) + H * 1.1f;

        body = CreateCircle(grpGame, imgBubbles, 1, false, xPos, yPos, size, 0);
        masBody.add(body);
	}
	
	/**
	 * Three static boxes 10*ss thick, placed just outside the bottom, left and right edges; there
	 * is no top wall, so spawned bubbles can fall in.
	 */
	public void InitBorder() {
		float h = 10*ss;
		// CreateBox treats x, y as the box centre, so -h/2 puts the floor's top flush with the
		// screen bottom.
		body = CreateBox(grpGame, imgEmpty, 0, false, W/2, -h/2, W, h, 0);
		body = CreateBox(grpGame, imgEmpty, 0, false, -h/2, H/2, h, H, 0);
		body = CreateBox(grpGame, imgEmpty, 0, false, W+h/2, H/2, h, H, 0);    
	}
	
	/**
	 * Shows eight item-type choices in a two-column grid of 128 px tiles cut from the bubble
	 * texture; tapping one stores its index and returns to the menu.
	 */
	public void InitType() {
		int typeCols       = 2;
		int typeRows       = 4;
		float typeWidth    = 128*ss;
		float typeHeight   = 128*ss;
		float typeSpaceX   = 16*ss;
		float typeSpaceY   = 16*ss;
		float typeStartX   = (W - typeCols * (typeWidth + typeSpaceX) + typeSpaceX) / 2;
		float typeStartY   = (H - 2 * (typeHeight + typeSpaceY) - typeSpaceY) / 2;
		for (int y = 0; y < typeRows; y++) {
			for (int x = 0; x < typeCols; x++) {
				// id runs from 1 to 8 across rows; it picks the texture row and, minus one,
				// becomes itemType.
				id      = y*typeCols + x+1;  
				float typeX = typeStartX + x * (typeWidth + typeSpaceX);
				float typeY = typeStartY + y * (typeHeight + typeSpaceY);

				// Column x+1 of row id-1 is used as the preview tile.
				rect    = new TextureRegion(imgBubbles, (x+1)*128, (id-1)*128, 128, 128);
				
				img = new Image(rect);
				img.setName(String.valueOf((id)));
				img.setWidth(typeWidth);
				img.setHeight(typeHeight);
				img.setX(typeX);
				img.setY(H-typeY);
				img.addListener(new ClickListener() {
					@Override
				   	public void clicked(InputEvent event,float x,float y) {  
					   	str = event.getTarget().getName();
						if(soundPlay){ SoundMenuSelect.play(); }
						itemType = Integer.parseInt(str)-1;
						SaveInfo();
						ExitToMenu();					   
				   	}
				});	

				grpGame.addActor(img);				
			}
		}
	}	

	/**
	 * Lists the colour-count options as stacked buttons; the saved mode gets the highlighted right
	 * half of the button texture.
	 */
	public void InitMode() {
		int modeCols       = 1;
		int modeRows       = masMode.length;
		float modeWidth    = 160*ss;
		float modeHeight   = 64*ss;
		float modeSpaceX   = 16*ss;
		float modeSpaceY   = 16*ss;
		float modeStartX   = (W - modeCols * (modeWidth + modeSpaceX) + modeSpaceX) / 2;
		// (rows-2) offsets the column so the stack sits roughly centred; example H=800, ss=1, four
		// rows: (800-2*80-16)/2 = 312 for the first row.
		float modeStartY   = (H - (modeRows-2) * (modeHeight + modeSpaceY) - modeSpaceY) / 2;
		for (int y = 0; y < modeRows; y++) {
			for (int x = 0; x < modeCols; x++) {
				// With one column, id equals the row and is both the masMode index and the stored
				// mode.
				id      = y*modeCols+x;  
				float modeX = modeStartX + x * (modeWidth + modeSpaceX);
				float modeY = modeStartY + y * (modeHeight + modeSpaceY);
				rect    = new TextureRegion(imgButtonBG, 0, 0, 256, 64);
				rect2    = new TextureRegion(imgButtonBG, 256, 0, 256, 64);
				if(id==mode){ rect = rect2; }			
				
				img = new Image(rect);
				img.setName(String.valueOf((id)));
				img.setWidth(modeWidth);
				img.setHeight(modeHeight);
				img.setX(modeX);
				img.setY(H-modeY);
				img.addListener(new ClickListener() {
					@Override
				   	public void clicked(InputEvent event,float x,float y) {  
					   	str = event.getTarget().getName();
						if(soundPlay){ SoundMenuSelect.play(); }
						mode = Integer.parseInt(str);
						SaveInfo();
						ExitToMenu();					   
				   	}
				});				
				grpGame.addActor(img);		

				str = masMode[id];
				lbl = new Label(str, new Label.LabelStyle(font, font.getColor()));
				lbl.setX(img.getX()+(img.getWidth()-lbl.getWidth())/2);
				lbl.setY(img.getY()+(img.getHeight()-lbl.getHeight())/2+2*ss);
				lbl.setTouchable(Touchable.disabled);
				grpGame.addActor(lbl);				
			}
		}
	}
	
	/**
	 * Same layout as InitMode but for masSize, highlighting the current itemSize.
	 */
	public void InitSize() {
		int sizeCols       = 1;
		int sizeRows       = masSize.length;
		float sizeWidth    = 160*ss;
		float sizeHeight   = 64*ss;
		float sizeSpaceX   = 16*ss;
		float sizeSpaceY   = 16*ss;
		float sizeStartX   = (W - sizeCols * (sizeWidth + sizeSpaceX) + sizeSpaceX) / 2;
		float sizeStartY   = (H - (sizeRows-2) * (sizeHeight + sizeSpaceY) - sizeSpaceY) / 2;
		for (int y = 0; y < sizeRows; y++) {
			for (int x = 0; x < sizeCols; x++) {
				id      = y*sizeCols+x;  
				float sizeX = sizeStartX + x * (sizeWidth + sizeSpaceX);
				float sizeY = sizeStartY + y * (sizeHeight + sizeSpaceY);
				rect    = new TextureRegion(imgButtonBG, 0, 0, 256, 64);
				rect2    = new TextureRegion(imgButtonBG, 256, 0, 256, 64);
				if(id==itemSize){ rect = rect2; }			
				
				img = new Image(rect);
				img.setName(String.valueOf((id)));
				img.setWidth(sizeWidth);
				img.setHeight(sizeHeight);
				img.setX(sizeX);
				img.setY(H-sizeY);
				img.addListener(new ClickListener() {
					@Override
				   	public void clicked(InputEvent event,float x,float y) {  
					   	str = event.getTarget().getName();
						if(soundPlay){ SoundMenuSelect.play(); }
						// The stored index later selects both the bubble count and the minimum
						// size in InitItems.
						itemSize = Integer.parseInt(str);
						SaveInfo();
						ExitToMenu();					   
				   	}
				});				
				grpGame.addActor(img);		

				str = masSize[id];
				lbl = new Label(str, new Label.LabelStyle(font, font.getColor()));
				lbl.setX(img.getX()+(img.getWidth()-lbl.getWidth())/2);
				lbl.setY(img.getY()+(img.getHeight()-lbl.getHeight())/2+2*ss);
				lbl.setTouchable(Touchable.disabled);
				grpGame.addActor(lbl);				
			}
		}
	}
		
	/**
	 * Each frame: read the pointer in bottom-up pixels, advance and draw the stage, then run the
	 * game step inside a batch whose projection is the metre camera.
	 */
	@Override
	public void render() {

		dt = Gdx.graphics.getDeltaTime();		
		mouseX = input.getX();
		// Input reports y from the top; flipping makes mouseY match Stage and sprite coordinates
		// used by GetItem.
		mouseY = H - input.getY();

		cam.update();

		// Clamping dt to 1/30 s keeps a long stall from jumping actor actions ahead.
		stage.act(Math.min(dt, 1 / 30f));
		stage.draw();
		batch.getProjectionMatrix().set(cam.combined);
		batch.begin();
		batch.setColor(Color.WHITE);
		if(status=="game"){ DrawScreenGame(); }
		batch.end();
		
		// Drawn after the batch ends, in metre space through cam.combined; toggled with the O key
		// in CheckControls.
		if(status=="game" && drawDebug) {
			debugDraw.render(world, cam.combined);	
		}

	}
	
	/**
	 * Everything about the round stops while paused, including the end timer and physics, because
	 * all five steps are skipped together.
	 */
	public void DrawScreenGame() {		
        if(!paused) {
			CountTime();
			CheckControls();
			DrawItems();
			DrawText();
			// Physics steps after the sprites have been placed from the previous positions, so
			// images trail the bodies by one step.
			UpdateWorld();
        }
    }
	
	/**
	 * Logging helpers with an empty tag, one overload per value type.
	 */
	public void log(String input) {
		Gdx.app.log("", input);
	}

	public void log(int input) {
		Gdx.app.log("", Integer.toString(input));
	}

	public void log(float input) {
		Gdx.app.log("", Float.toString(input));
	}

	public void log(boolean input) {
		Gdx.app.log("", Boolean.toString(input));
	}
	
	/**
	 * Centres the three help lines around mid-screen, two title-font lines apart, then adds the
	 * credits below.
	 */
	public void InitTextHelp() {	
		
		Array<String> masHelp = new Array<String>(); 
		masHelp.add(StringHelp1);
		masHelp.add(StringHelp2);
		masHelp.add(StringHelp3);
		for (int i = 0; i < masHelp.size; i++) {
			str = masHelp.get(i);

			// Half the block height, used to lift the first line above the centre.
			yStart = (int)(masHelp.size*(fontTitle.getLineHeight())/2);
			lbl = new Label(str, new Label.LabelStyle(fontTitle, fontTitle.getColor()));
			lbl.setX((W-lbl.getWidth())/2);
			lbl.setY(yStart+(H-lbl.getHeight() - i*fontTitle.getLineHeight()*2)/2);
			lbl.setTouchable(Touchable.disabled);
			grpGame.addActor(lbl);

		}
		InitTextCredits();
	}
	
	/**
	 * Places the credit lines near the bottom edge, since their y is based on line heights alone
	 * rather than H.
	 */
	public void InitTextCredits() {	
		
		Array<String> masCredits = new Array<String>(); 
		masCredits.add(StringAuthor+" (c) 2016");
		masCredits.add("www.studio.example");
		for (int i = 0; i < masCredits.size; i++) {
			str = masCredits.get(i);

			yStart = (int)(masCredits.size*(font.getLineHeight())/2);
			lbl = new Label(str, new Label.LabelStyle(fontTitle, fontTitle.getColor()));
			lbl.setX((W-lbl.getWidth())/2);
			lbl.setY(yStart+(lbl.getHeight() - i*font.getLineHeight()*2)/2);
			lbl.setTouchable(Touchable.disabled);
			grpGame.addActor(lbl);
		}
	}
	
	/**
	 * Walks all bubbles each frame: pushes each left, converts its metre position to pixels and
	 * copies it, centred and rotated, onto its image. It also counts selected bubbles for
	 * DeleteItems.
	 */
	public void DrawItems() {
		countSel = 0;
		for (int i = masBody.size-1; i >= 0; i--) {
			body = masBody.get(i);
			// A force proportional to mass gives every bubble the same leftward acceleration of
			// 0.5 m/s²; UpdateWorld clears forces after each step, so it is reapplied every frame.
			body.applyForce(new Vector2(-0.5f*body.getMass(),0), body.getWorldCenter(), true);
			obj = (GameObject) body.getUserData();
			
			// Truncating to int snaps sprites to whole pixels.
			xPos = (int) (body.getPosition().x*sc);
			yPos = (int) (body.getPosition().y*sc);

			// obj.x and obj.y become the image's lower-left corner, which CheckActiveItems shifts
			// back to the centre.
			obj.x = xPos - obj.img.getWidth() / 2;
			obj.y = yPos - obj.img.getHeight() / 2;

			obj.angle = (float) Math.toDegrees(body.getAngle());

			obj.img.setX(obj.x);
			obj.img.setY(obj.y);
			obj.img.setRotation(obj.angle);
			if(obj.select){ countSel++; }
		}
		// touch is set by GetItem and cleared only by DeleteItems once its delay runs out.
		if(touch) {
			DeleteItems();
		}
	}
	
	/**
	 * Delayed removal: while touch is set, it counts frames and acts on the twelfth call. It
	 * scores countSel squared, destroys each selected body and its image, and either ends the
	 * round or arms the seven-second end check.
	 */
	public void DeleteItems() {
		if(countRemove>10){
			countRemove = 0;
			if(countSel>1){
				countItems += countSel; 
				// Example: three selected gives scoreClick 9 and scoreItem 3.
				scoreClick = (int)Math.pow(countSel,2);
				scoreItem  = scoreClick/countSel;
				score += scoreClick;
				// Iterating backward keeps removeIndex from shifting entries not yet visited.
				for (int i = masBody.size-1; i >= 0; i--) {
					body = masBody.get(i);
					obj = (GameObject) body.getUserData();
					if(obj.select) { 
						grpGame.removeActor(obj.img); 
						// The body is destroyed before its list entry is dropped, so masBody never
						// holds a destroyed body.
						world.destroyBody(body);
						masBody.removeIndex(i);                    
					}
					else {
						obj.select = false;
					}
				}
				PlaySound(SoundRemove);
				// Endless mode replaces each removed bubble, so the board never empties.
				if(gameType==1) {
					for (int i=0; i < countSel; i++) {
						AddItem();
					}
				}
				if(masBody.size==0) {
					ShowSplash("win");
				} 
				else {
					// Restarting at zero means each removal gives the pile a fresh seven seconds
					// to settle before CheckEnd runs.
					timerSeconds = 0;
					timerEnd = true;				
				}
			}
			else {
				Deselect();
			}
			touch = false;
		}
		else {
			countRemove++;
		}		
	}

	/**
	 * Clears every selection flag, used when a tap selected fewer than two bubbles.
	 */
	public void Deselect() {
		for (int i = 0; i < masBody.size; i++) {
			obj = (GameObject) masBody.get(i).getUserData();
			obj.select = false;
		}
	}
	
	/**
	 * Ends the round with the results splash when bubbles remain but no same-coloured pair
	 * touches, so no further useful move remains.
	 */
	public void CheckEnd() {
		if(masBody.size>0 && !CheckActiveItems()) {
			ShowSplash("win");
		}
	}

	/**
	 * Returns true if any two bubbles of the same color have centres closer than the average of their
	 * widths. The test is O(n²) over masBody. Example: widths 40 and 60 count as touching below a
	 * distance of 50.
	 */
	public boolean CheckActiveItems() {
		boolean found = false;
		for (int i = 0; i < masBody.size; i++) {
			obj = (GameObject) masBody.get(i).getUserData();
			for (int k = 0; k < masBody.size; k++) {
				if(i!=k) { 
					obj2 = (GameObject) masBody.get(k).getUserData();
					if(obj.color==obj2.color) {

						// obj.x and obj.y are lower-left corners set in DrawItems, so adding half
						// the size gives the centres.
						distX = Math.abs(obj2.x + obj2.width/2 - obj.x - obj.width/2);
						distY = Math.abs(obj2.y + obj2.height/2 - obj.y - obj.height/2);
						dist = (float) Math.sqrt(distX*distX + distY*distY);

						if(dist < (obj.width+obj2.width)/2) {
							found = true;
						}
					}
				}
			}
		}
		return found;
	}
		
	/**
	 * Refreshes the two counter labels each unpaused frame.
	 */
	public void DrawText() {
		lblBubbles.setText("Bubbles: "+Integer.toString(countItems));
		lblScore.setText(StringScore+": "+Integer.toString(score));
	}

	public void CheckControls() {

		if(input.isKeyPressed(Input.Keys.O)){ drawDebug = !drawDebug; }
		
		// justTouched fires once per new touch; while a selection is pending, new taps are
		// ignored.
		if(input.justTouched()){
			if(!touch) {
				GetItem();
			}
		}	
	}
	
	/**
	 * Only counts while timerEnd is armed by DeleteItems; pausing also stops it, because
	 * DrawScreenGame skips the call.
	 */
	public void CountTime() {
    	// timerSeconds accumulates seconds from dt. It is zeroed whenever the timer
    	// is armed or fires.
    	if(timerEnd) {
    		timerSeconds += dt;
    		// Seven simulated wall-clock seconds after the last removal, the end check runs once
    		// and the timer disarms.
    		if(timerSeconds >= 7) {
    			timerSeconds = 0;
    			CheckEnd();
				timerEnd = false;
    		}
    	}
    }
	
	/**
	 * Hit-tests the pointer against each bubble's axis-aligned image rectangle, newest first; the
	 * first hit is selected and touch starts the removal delay.
	 */
	public void GetItem() {
		for (int i = masBody.size-1; i >= 0; i--) {
			body = masBody.get(i);
			
			obj = (GameObject) body.getUserData();

			xPos = (int) (body.getPosition().x*sc);
			yPos = (int) (body.getPosition().y*sc);			
			// Strict comparisons mean a touch exactly on an image edge misses.
			if(mouseX > obj.img.getX() && mouseX < obj.img.getX()+obj.img.getWidth() && 
			mouseY > obj.img.getY() && mouseY < obj.img.getY()+obj.img.getHeight() ) {
				obj.select = true;
				touch = true;
				break;
			}
		}
	}
	
	/**
	 * Finds a body under a screen point by unprojecting it into metres and querying a 0.002 m box
	 * around it. It reuses masBody as the result list, so the call replaces the tracked bubbles
	 * with the query hits.
	 */
	public Body GetBodyAtPoint(float xPos, float yPos) {
		masBody.clear();
		testPoint.set(xPos, yPos, 0);
		cam.unproject(testPoint);
		world.QueryAABB(callback, testPoint.x - 0.001f, testPoint.y - 0.001f, testPoint.x + 0.001f, testPoint.y + 0.001f);
		return (masBody.size > 0 ? masBody.get(0) : null);
	}
	
	/**
	 * Builds a box body plus its sprite; x, y are the centre in pixels, w or h of 0 falls back to
	 * the texture size. bodyType 0, 1 and 2 select static, dynamic and kinematic, and any other
	 * value keeps BodyDef's default type.
	 */
	public Body CreateBox(Group grp, Texture img, int bodyType, boolean sensor, float x, float y, float w, float h, float angle) {

        if(w==0) { w = img.getWidth(); }
        if(h==0) { h = img.getHeight(); }

		obj = new GameObject();
        obj.name = "box";
		obj.x = x;
		obj.y = y;
		obj.width = w;
		obj.height = h;
		obj.angle = angle;
		// Bubble texture boxes get a random colour from the first three columns; any other texture
		// becomes a plain image in the given group.
		if (img == imgBubbles) {
            obj.name = "bubble";
			obj.color = (int) (Math.random() * maxType);
			obj.color = (int) (Math.random() * 3);
			rect = new TextureRegion(imgBubbles, obj.color*128, 0, 128, 128);
			AddRegion(grpGame, obj, rect);
		}
		else {
			AddImage(grp, obj, img);
		}
		fixtureDef               = new FixtureDef();
		fixtureDef.friction      = 0;
		fixtureDef.density       = 1;
		fixtureDef.restitution   = 0;
		fixtureDef.isSensor      = sensor;
		shapePolygon             = new PolygonShape();
		// setAsBox takes half-extents in metres, so a 480 px wide floor becomes 24 m half-width at
		// sc 10.
		shapePolygon.setAsBox((obj.width/2)/sc, (obj.height/2)/sc);
		fixtureDef.shape = shapePolygon;

		bodyDef = new BodyDef();
		if (bodyType == 0) {
			bodyDef.type = BodyDef.BodyType.StaticBody;
		} 
		else if (bodyType == 1) {
			bodyDef.type = BodyDef.BodyType.DynamicBody;
		} 
		else if (bodyType == 2) {
			bodyDef.type = BodyDef.BodyType.KinematicBody;
		}
		bodyDef.position.set(obj.x / sc, obj.y / sc);
		bodyDef.angle = (float) Math.toRadians(obj.angle);
		body = world.createBody(bodyDef);
		body.createFixture(fixtureDef);
		// The fixture keeps its own copy of the shape, so the native shape can be freed right
		// after createFixture.
		shapePolygon.dispose();
		body.setUserData(obj);
		return body;
	}	
	
	/**
	 * Circle counterpart of CreateBox: h is the diameter in pixels, and 0 means the texture
	 * height. Bubble circles take their sprite from the bubble sheet at column colour and row
	 * itemType.
	 */
	public Body CreateCircle(Group grp, Texture img, int bodyType, boolean sensor, float x, float y, float h, float angle) {
		if(h==0){ h = img.getHeight(); }
		obj = new GameObject();
		obj.name = "circle";
		obj.size = h;
		obj.width = h;
		obj.height = h;
		obj.x = x;
		obj.y = y;
		obj.angle = angle;
		if (img == imgBubbles) {
            obj.name = "bubble";
			obj.color = (int) (Math.random() * maxColor);
			obj.type = (int) (Math.random() * maxType);
			// Colours run 1..mode+3; column 0 of the sheet is never used, and mode 0 gives colours
			// 1 to 3.
			obj.color = (int) (Math.random() * (mode+3))+1;
			obj.type = itemType;

			rect = new TextureRegion(imgBubbles, obj.color*128, obj.type*128, 128, 128);
			AddRegion(grpGame, obj, rect);
		}
		else {
			AddImage(grp, obj, img);
		}
        shapeCircle = new CircleShape();
		// Radius in metres is half the pixel width over sc; example 40 px gives 2 m.
		shapeCircle.setRadius((obj.width/2)/sc);		
		fixtureDef = new FixtureDef();
        fixtureDef.shape        = shapeCircle;
		fixtureDef.friction     = 0;
		fixtureDef.density      = 1;
		fixtureDef.restitution  = 0;
		fixtureDef.isSensor     = sensor;
		bodyDef = new BodyDef();
		if (bodyType == 0) {
			bodyDef.type = BodyDef.BodyType.StaticBody;
		} 
		else if (bodyType == 1) {
			bodyDef.type = BodyDef.BodyType.DynamicBody;
		} 
		else if (bodyType == 2) {
			bodyDef.type = BodyDef.BodyType.KinematicBody;
		}
		bodyDef.position.set(obj.x / sc, obj.y / sc);
		bodyDef.angle = (float) Math.toRadians(obj.angle);
		body = world.createBody(bodyDef);
		body.createFixture(fixtureDef);
		shapeCircle.dispose();
		body.setUserData(obj);
		return body;
	}
	
	/**
	 * Steps an object's sprite-sheet frame every speed+1 calls. Example speed 3: three calls count
	 * up, the fourth advances frameX, wrapping to the next row after the last column; frameY
	 * returns to 0 on reaching its last row.
	 */
	public void Animate(GameObject obj,int speed) {		
		if(obj.countAni < speed) {
			obj.countAni++;
		}
		else {
			obj.countAni = 0;
			if(obj.frameX < obj.framesX-1) {
				obj.frameX++;
			}
			else {
				obj.frameX = 0;
				obj.frameY++;
			}
			if(obj.frameY == obj.framesY-1) {
				obj.frameY = 0;
			}
		}
	}

	/**
	 * Pauses the round and shows a centred results panel with bubble count, score and a close
	 * button. Scores are saved on every call; ads are shown while the panel is up.
	 */
	public void ShowSplash(String result) {
		paused = true;
		splash = true;
		SaveScores();
		grpSplash.clear();
		Image imgBG = new Image(imgSplash);
        imgBG.setWidth(350*ss);
        imgBG.setHeight(250*ss);
		imgBG.setX((W-imgBG.getWidth())/2);
		imgBG.setY((H-imgBG.getHeight())/2);
		
        grpSplash.addActor(imgBG);
				
        lbl = new Label("Bubbles: "+countItems, new Label.LabelStyle(fontTitle, fontTitle.getColor()));
		lbl.setX(imgBG.getX()+(imgBG.getWidth()-lbl.getWidth())/2);
		// Labels are stacked down from the panel's top edge in label-height steps.
		lbl.setY(imgBG.getY()+imgBG.getHeight()-lbl.getHeight()*2);
		lbl.setTouchable(Touchable.disabled);
		grpSplash.addActor(lbl);
		
		lbl = new Label(StringScore+": "+score, new Label.LabelStyle(fontTitle, fontTitle.getColor()));
		lbl.setX(imgBG.getX()+(imgBG.getWidth()-lbl.getWidth())/2);
		lbl.setY(imgBG.getY()+imgBG.getHeight()-3*lbl.getHeight());
		lbl.setTouchable(Touchable.disabled);
		grpSplash.addActor(lbl);
		
        rect    = new TextureRegion(imgButtonBG, 0, 0, imgButtonBG.getWidth() / 2, imgButtonBG.getHeight());
		rect2    = new TextureRegion(imgButtonBG, imgButtonBG.getWidth() / 2, 0, imgButtonBG.getWidth() / 2, imgButtonBG.getHeight());				
		
		img = new Image(rect);
		img.setWidth(buttonWidth);
		img.setHeight(buttonHeight);
		img.setX(imgBG.getX()+(imgBG.getWidth()-img.getWidth())/2);
		img.setY(imgBG.getY()+0.8f*img.getHeight());
		img.addListener(new ClickListener() {
			@Override
		   	public void clicked(InputEvent event,float x,float y) {  
			   	str = event.getTarget().getName();
				PlaySound(SoundMenuSelect);
				CloseSplash();
		   }
		});						
		grpSplash.addActor(img);
			
		lbl = new Label(StringClose, new Label.LabelStyle(font, font.getColor()));
		lbl.setX(img.getX()+(img.getWidth()-lbl.getWidth())/2);
		lbl.setY(img.getY()+(img.getHeight()-lbl.getHeight()+2*ss)/2);
		lbl.setTouchable(Touchable.disabled);
		grpSplash.addActor(lbl);
		
        PlaySound(SoundSplash);
		
		if(android){
			myRequestHandler.showAds(true);
		}
	}
	
	/**
	 * Clears pause and splash, hides ads and rebuilds the screen; with status still "game" this
	 * builds a fresh world and a new round.
	 */
	public void CloseSplash() {		
		splash = false;
		paused = false;
		grpCtrl.removeActor(grpSplash);
		if(status=="game") {
			showSplash = false;
			paused = false;
		}
		if(android){
			myRequestHandler.showAds(false);
		}
		
		InitScreen();
	}
	
	/**
	 * Wraps the whole texture in an image sized to the object. x, y are taken as the centre and
	 * the origin is put mid-image, so rotation turns it in place.
	 */
	public void AddImage(Group grp, GameObject obj, Texture img) {		
		
		rect = new TextureRegion(img, 0, 0, img.getWidth(), img.getHeight());
		obj.img = new Image(rect);
		obj.img.setWidth(obj.width);
		obj.img.setHeight(obj.height);
		obj.img.setOriginX(obj.width/2);
		obj.img.setOriginY(obj.height/2);
		obj.img.setX(obj.x-obj.width/2);
		obj.img.setY(obj.y-obj.height/2);
		obj.img.setRotation(obj.angle);		
		grp.addActor(obj.img);
	}
	
	/**
	 * Same placement as AddImage but from an existing region, used for bubble sprite-sheet cells.
	 */
	public void AddRegion(Group grp, GameObject obj, TextureRegion rect) {
		obj.img = new Image(rect);
		obj.img.setWidth(obj.width);
		obj.img.setHeight(obj.height);
		obj.img.setOriginX(obj.width/2);
		obj.img.setOriginY(obj.height/2);
		obj.img.setX(obj.x-obj.width/2);
		obj.img.setY(obj.y-obj.height/2);
		obj.img.setRotation(obj.angle);		
		grp.addActor(obj.img);
	}
	
	/**
	 * Variant that cuts the region from the texture at the given pixel rectangle first.
	 */
	public void AddRegion(Group grp, GameObject obj, Texture img,int x, int y, int w, int h) {
		rect = new TextureRegion(img, x, y, w, h);
		
		obj.img = new Image(rect);
		obj.img.setWidth(obj.width);
		obj.img.setHeight(obj.height);
		obj.img.setOriginX(obj.width/2);
		obj.img.setOriginY(obj.height/2);
		obj.img.setX(obj.x-obj.width/2);
		obj.img.setY(obj.y-obj.height/2);
		obj.img.setRotation(obj.angle);		
		grp.addActor(obj.img);
	}
	
	/**
	 * Every effect played here is gated by the sound toggle.
	 */
	public void PlaySound(Sound snd){
		if(soundPlay){ 			
			snd.play(); 
		}			
	}
		
	/**
	 * clearForces after each step discards the leftward force DrawItems applies, so it does not
	 * pile up across frames.
	 */
	public void UpdateWorld() {	
		world.step(timeStep, velocityIterations, positionIterations);
		world.clearForces();
	}

	/**
	 * Touches are passed to the Stage in raw screen coordinates, and it converts them through its
	 * viewport; returning false lets other processors see the event too.
	 */
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
        stage.touchDown(x,y,pointer,button);
        return false;
	}
	
	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
        stage.touchUp(x,y,pointer,button);
       return false;
	}
	
	@Override
	public boolean touchDragged (int x, int y, int pointer) {
        stage.touchDragged(x,y,pointer);
		return false;
	}	
	
	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}
	
	/**
	 * Resets the batch to pixel space, though render replaces its projection with the metre camera
	 * every frame.
	 */
	@Override
	public void resize(int w,int h) {
		  batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
	}	

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	/**
	 * BACK returns to the menu from any other screen, and exits the process from the menu.
	 */
	@Override
	public boolean keyDown(int key) {
		if(key == Input.Keys.BACK) {
			if(!status.equals("menu")) {
				ExitToMenu();
			}
			else {
				System.exit(0);
			}		 
		}
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}
	
	/**
	 * Gesture callbacks all return false, so they never consume events and the multiplexer passes
	 * each one on to this class as a raw input processor.
	 */
	public boolean pan(int x,int y,int deltaX,int deltaY) {
		if(status.equals("game")) {
			
		}		
		return false;
	}
		
	@Override	
	public boolean zoom(float initialDistance,float distance) {
		if(status.equals("game")) {
			
		}
		return false;
	}
		
	public boolean fling(float velocityX, float velocityY) {
		return false;
	}
	
	public boolean longPress(int x, int y) {
		return false;
	}
		
	@Override	
	public boolean pinch(Vector2 initialPointer1,Vector2 initialPointer2,Vector2 pointer1, Vector2 pointer2) {
		return false;
	}	
		
	public boolean tap(int x, int y, int count) {
		return false;
	}
		
	public boolean touchDown(int screenX, int screenY, int pointer) {
		return false;
	}
		
	@Override
	public boolean fling(float velocityX, float velocityY,int button) {
		return false;
	}
		
	@Override
	public boolean longPress(float x, float y) {
		return false;
	}
		
	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		return false;
	}
		
	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		return false;
	}
		
	@Override
	public boolean tap(float x, float y, int count, int button) {
		return false;
	}
		
	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		return false;
	}	
		
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}
		
	@Override
	public void pinchStop() {
	}	
	
}
