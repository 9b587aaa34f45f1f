/*
 * Box2D contact callbacks that spread a selected state between touching bubbles of the same color.
 * Every callback casts each fixture's body user data to GameObject and reads its name, so each
 * body in the world needs a GameObject with a non-null name. Only preSolve changes state. Because
 * it runs for touching pairs on each step, selection floods through a chain of same-colored
 * bubbles one contact at a time.
 */
package com.pelviza.bubbledrop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;

public class CustomContactListener implements ContactListener {

	 /**
	  * These scratch fields are overwritten by each callback and hold no meaning between calls.
	  */
	 Fixture fixtureA, fixtureB;  
	 GameObject obj1;  // body A
	 GameObject obj2;  // body B
	
	 // столкновение с любым предметом
	 public void beginContact(Contact contact) 	 
	 {	
	    fixtureA = contact.getFixtureA();  
	    fixtureB = contact.getFixtureB();
	     
	    if  (fixtureA==null || fixtureB==null) return;  	
	    
	    obj1 = (GameObject) fixtureA.getBody().getUserData();
		obj2 = (GameObject) fixtureB.getBody().getUserData();			
		    	    
	    if (obj1.name.equals("bubble") && (obj2.name.equals("bubble"))) {
    		
    	}
    		    
	    if (obj2.name.equals("bubble") && (obj1.name.equals("bubble"))) {
    	
    	}
	    
	 }  
	  
	 @Override  
	 public void endContact(Contact contact) {
		 
		fixtureA = contact.getFixtureA();  
	    fixtureB = contact.getFixtureB();  
	    	   
	    if  (fixtureA==null || fixtureB==null) return;  	         
	    
	    obj1 = (GameObject) fixtureA.getBody().getUserData();
		obj2 = (GameObject) fixtureB.getBody().getUserData();
		
		if (obj1.name.equals("bubble") && (obj2.name.equals("bubble"))) {
	    		
	    }
	    	    	
	    if (obj2.name.equals("bubble") && (obj1.name.equals("bubble"))) {
	    	
	    }
 
	 }  
	 
	 @Override  
	 public void preSolve(Contact contact, Manifold oldManifold) {  
	     
	     {  		    	
			    fixtureA = contact.getFixtureA();  
			    fixtureB = contact.getFixtureB();  
			    	   
			    if  (fixtureA==null || fixtureB==null) return;  	        				
							    			    
			    obj1 = (GameObject) fixtureA.getBody().getUserData();
				obj2 = (GameObject) fixtureB.getBody().getUserData();
				
				// выделение передаётся соседнему пузырю того же цвета
				if (obj1.name.equals("bubble") && (obj2.name.equals("bubble"))) {
			    	
					// Example: a selected bubble of color 2 touching an unselected bubble of color
					// 2 marks it, while a color 3 neighbour stays unselected. This listener never
					// clears selection.
					if (obj1.select && (obj1.color == obj2.color)) {
						obj2.select = true;						
					}
			    }
			    			    
			    // Box2D's fixture order in a contact is arbitrary, so the reverse direction is
			    // handled as well.
			    if (obj2.name.equals("bubble") && (obj1.name.equals("bubble"))) {
			    	
			    	if (obj2.select && (obj2.color == obj1.color)) {
			    		obj1.select = true;
						
					}
			    }
	     }		    	    
	 }  
	 
	 @Override  
	 public void postSolve(Contact contact, ContactImpulse impulse) {
		 
	
		 fixtureA = contact.getFixtureA();  
		 fixtureB = contact.getFixtureB();  
		     
		 if  (fixtureA==null || fixtureB==null) return;  		    		    	
		 		    		 					    	   
		 // These locals shadow the obj1 and obj2 fields.
		 GameObject obj1 = (GameObject) fixtureA.getBody().getUserData();
		 GameObject obj2 = (GameObject) fixtureB.getBody().getUserData();
	    	    
		 // вычисление нормального импульса
		 float firstPointImpulse = impulse.getNormalImpulses()[0];
		 float secondPointImpulse = impulse.getNormalImpulses()[1];

  }
	 
	// Просто функция для использования в отладке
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
	
}
