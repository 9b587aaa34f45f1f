/*
 * Mutable record shared between physics and game logic: each body's user data is a GameObject, and
 * the contact listener reads its name and color and writes select. Fields are package-private and
 * start at Java defaults, so name is null until set.
 */
package com.pelviza.bubbledrop;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class GameObject {	
		
	float x,y; 
	float width, height, radius; 
	float scaleX, scaleY;
	float wEmitter;
	int power;
	float speed;
	float place;
	float angleStep;
	float angle;	    
	float jump;
	float way;
	float yStart;
	float xStart;
	float size;	
	
	int xp,yp;	

	boolean active;
    /**
     * Set by the contact listener and never cleared by it.
     */
    boolean select;
    boolean sensor;
    boolean delete;
    boolean pressed;
    boolean start;
    boolean end;
    boolean hitOnce;
    boolean remove;
    boolean move;
    boolean hit;
    boolean hitSpring;
    boolean hitMetal;
    boolean hitWood;
    boolean hitGreenBox;
	
	int dx,dy;
	int cellPre;
	int cell;	
	int type;
	int color;
	int score;	
	int id;
	
	int frames;
	int frame;
	int frameX;
	int frameY;
	int countAni;
	int count;
	
	int framesX;
	int framesY;
	
	String name;
	String nameUniq;
	
	// текст
	String textScores;
	String textUser;
	String textPlace;

	Image img;
	Button btn;		
	
}
