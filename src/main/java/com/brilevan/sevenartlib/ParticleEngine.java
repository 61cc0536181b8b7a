package com.brilevan.sevenartlib;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Simple particle engine that can move particles withing the rect area.
 * 
 * Particles are grouped by vertical stripes they fall into.
 * 
 * Engine is intensively using random number generator, and also has fixed particles count, so if too much variance
 * than in initial Y coordinates, some of stripes will become empty, it just the way it works :)
 * 
 * Particle contains actual data (coordinates, speed adjust, etc..) and holds the id of its type,
 * types only keep the dimensions.
 * 
 */

public class ParticleEngine
{
	private final String LOG_TAG = "ParticleEngine";
	
	// types map, used by particles
	private final HashMap<Integer, Point>	mTypes = new HashMap<Integer, Point>();
	
	// we need to keep exact resources keys since there is change that there can be missing resources ids
	private Integer[]	mTypeIDs;
	
	/**
	 * randomizer
	 */
	private final Random	mRandom = new Random();
	
	// particle coordinates, you can read them directly
	public Particle[]	mParticles;

	/**
	 * rect where particles move
	 */
	private Rect mRect;
	
	/**
	 * moving speed in pixels per second
	 */
	private int	mSpeedPixSec = 10;
	
	/**
	 * to add some variety for each particle the movin speed will slightly differ, value specifies the variation of it.
	 * By default it will be 0, which means there will be no variation.
	 * Each particle gets a random adjust in range (-mSpeedVariation / 2, mSpeedVariation / 2] added to mSpeedPixSec.
	 */
	private int	mSpeedVariation;

	/**
	 * setting flag to true will make particles to always stay inside their stripe, even after falling off
	 * the screen, a particle will teleport to the random position in its stripe
	 */
	private boolean	mRandomizeInStripes;

	/**
	 * Width of the stripe in pixels.
	 * The particle rect is devides into stripes of equal width, and each stripe actually keeps its own particles.
	 * If mRandomizeInStripes is not set, particles can actually move around, mixing the stripes, but in that
	 * case the stripe actually specify the initial positon of the particle.
	 */
	private int	mStripeWidth;
	
	/**
	 * Extremes of the current types' dimensions. The minimum starts at a large value so the first
	 * type sets it; removing a type recomputes them from the types left.
	 */
	private int mMaxTypeHeight = 0;		// max Y of the type
	private int mMaxTypeWidth = 0;		// max X of the type
	private int mMinTypeHeight = 99999;	// min Y of the type

	/**
	 * Spacing in pixels between particles on vertical axis
	 */
	private int mSpacing;	
	 /**
	  * Particle.
	  * Contains all needed dynamics for each particle, like
	  * actual coordinates, size and speed adjust.
	  *
	  */
	public class Particle
	{	
		public float	x, y;						// coordinates / position of the particle
		public int type;							// ID of the type
		public int width, height;					// dimensions of the particle
		public int speedAdjust;				// additional fine adjustment to moving speed, different for each particle to add some variance

		public Particle(int _type, float _x, float _y)
		{
			x = _x; y = _y;
			type = _type;
			// A speedAdjust of -1 means it has not been set yet, and generate() only fills in
			// particles that still hold -1.
			speedAdjust = -1;
		}
	}
	
	/**
	 * Constructor
	 */
	public ParticleEngine()
	{
		super();
	}
	
	/**
	 * Sets rect that constrains particles inside. Also specifies the scene dimentions, will be used in calculations
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setRect(int left, int top, int right, int bottom)
	{
		setRect(left, top, right, bottom, 0);
	}
	
	/**
	 * Sets rect that constrains particles inside. Also specifies the scene dimentions, will be used in calculations
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param spacing
	 */
	public void setRect(int left, int top, int right, int bottom, int spacing)
	{
		// A degenerate rect is ignored, and the previous rect and spacing are kept.
		if ( left >= right || top >= bottom )
		{
			Log.d(LOG_TAG, "invalid rect bounds");
			return;
		}
		
		if ( mRect == null )
			mRect = new Rect(left, top, right, bottom);
		else
			mRect.set(left, top, right, bottom);
		
		mSpacing = spacing;
		
		updateTypeVariables();
	}

	/**
	 * Adds another particle type.
	 * 
	 * @param	typeID	id of the type, ids are user generated
	 * @param	width, height - dimentions of the particle or its bitmap
	 */
	public void addType(int typeID, int width, int height)
	{
		if ( width <= 0 || height <= 0 )
		{
			Log.d(LOG_TAG, String.format("Adding type #%d, (%dx%d) failed, wrong dimentions", typeID, width, height));
			return;
		}

		Point p = new Point(width, height);
		
		// Adding an existing id replaces that type's dimensions.
		mTypes.put(typeID, p);
		
		mMaxTypeHeight = Math.max(mMaxTypeHeight, height);
		mMaxTypeWidth = Math.max(mMaxTypeWidth, width);
		mMinTypeHeight = Math.min(mMinTypeHeight, height);
	}

	/**
	 * Int should be a valid type id. Removes specified type
	 * @param	typeID	Id to be removed
	 */
	public void removeType(int typeID)
	{
		mTypes.remove(typeID);
		updateTypeVariables();
	}

	/**
	 * Generates stripes in random Y, but having equal X coords. This will operate the way so particles of each same stripe
	 * will stay in their stripe, and moving only vertically
	 * @param	numStripes	number of stripes, equaly distributed along the rect X
	 * @return	number of particles generated
	 */
	public int generate(int numStripes)
	{
		return generate(numStripes, false);
	}
	
	/**
	 * Generates stripes in random Y, but having equal X coords.
	 * @param	numStripes	number of stripes, equaly distributed along the rect X
	 * @param	randomizeInStripes	if true, particles will actually stay in their stripes, means that they will position
	 * 			be set to random position X within this stripe each time they fall outside the screen
	 * @return	nmber of particles generated
	 */
	public int generate(int numStripes, boolean randomizeInStripes)
	{
		return generate(numStripes, 0, randomizeInStripes);
	}
	
	/**
	 * Generates particles in the specified number of stripes, evenly distributed along the x axis, each stripe filled
	 * from the bottom of the rect up to its top.
	 * 
	 * @param	numStripes				number of stripes, if -1 - calculated from the rect width and widest type
	 * @param	yStep					step in pixels between each generated particle, if 0 - heigths of particles will be used
	 * @param	randomizeHorInStripes	if TRUE, particles will be placed at random horizontal positions inside their stripe
	 * @return	number of particles generated
	 */
	public int generate(int numStripes, int yStep, boolean randomizeHorInStripes)
	{
		// The ids are copied on each generate(), so later type changes only affect particles made
		// by the next generate().
		mTypeIDs = new Integer[mTypes.size()];
		mTypes.keySet().toArray( mTypeIDs );	// snapshot of current type ids for random picking
		
		final int countTypes = mTypeIDs.length;
		
		// check everything is ok
		if ( mRect == null || countTypes == 0 )
			return 0;
		
		// now lets generate the X positions for new particles
		
		// if numStripes == -1, setting it to calculated depending on the width of each particle
		if ( numStripes == -1 )
			numStripes = mRect.width() / mMaxTypeWidth;
		
		mRandomizeInStripes 	= 	randomizeHorInStripes;
		
		// Example: 480 / 8 = 60. More stripes than pixels gives 0, which is rejected.
		mStripeWidth					= mRect.width() / numStripes;
		
		if ( mStripeWidth == 0 )
		{
			Log.d(LOG_TAG, "stripeWidth = 0! perhaps to large number of stripes?");
			return 0;
		}
	
		int cnt = 0;

		/**
		 * just smallest possible Y coord where no bitmap will be visable (lets assume spacing is always 0 for this purpose)
		 */
		int smallestY = mRect.top - mMaxTypeHeight;
		
		ArrayList<Particle> lParticles = new ArrayList<Particle>();

		// now lets actually fill stripes!
		for ( int i = 0; i < numStripes; ++i )
		{
			// calculate starting Y depending on spacing
			int curY;	// current y where new particle will be added
			
			/**
			 * lets use some spacing!
			 */
			if ( mSpacing != 0 )
			{
				// Each stripe starts 0 to spacing-1 px above the bottom, which staggers the
				// stripes. The spacing must not be negative for nextInt.
				curY = mRect.bottom - mRandom.nextInt(mSpacing);
			}
			else
			{
				curY = mRect.bottom;
			}

			Point typeDim = null;
			
			// add until we can it! (=stripe is not filled)
			while ( true )
			{
				// -mMinTypeHeight - we always assume that new type is actually smallest possible
				// just to reduce number of redundant recalculations etc..
				if ( curY - mMinTypeHeight < smallestY )
				{
					break;
				}
					
				int		typeID = -1;
				boolean	canAdd = false;
				
				int		numTries = 0;
							
				// try to fit a type
				while (true)
				{
					// lets find type whose height is actually smaller then distance
					// to the smallestY (and so can even fit there)
					if ( numTries++ >= countTypes * 2 )
						break;
	
					// now try random keys
					typeID = mTypeIDs[ mRandom.nextInt(countTypes) ];
				
					// dimensions of the chosen type
					typeDim = mTypes.get(typeID);
						
					// size of the type is actually smaller then distance to comfortable Y, we can use it!
					if ( curY - typeDim.y >= smallestY )
					{
						canAdd = true;
						break;
					}
				}
				
				// add generate new particle
				if ( canAdd )
				{
					// This centres the particle in stripe i. With left 0, a stripe width of 60, i
					// = 2 and a width of 20, x = 0 + 120 + 30 - 10 = 140.
					float newPosX = mRect.left + i * mStripeWidth + mStripeWidth / 2 - typeDim.x / 2;

					// The y value is the particle's top, so the particle sits just above curY.
					Particle newp = new Particle(typeID, newPosX, curY - typeDim.y);
					newp.width = typeDim.x;
					newp.height = typeDim.y;
					
					if ( randomizeHorInStripes )
						randomizePosInStripe(newp, typeDim.x);
					
					lParticles.add(newp);

					// A yStep of 0 packs particles edge to edge. A nonzero yStep must be positive,
					// otherwise curY never reaches smallestY.
					curY -= yStep != 0 ? yStep : typeDim.y;
					
					++cnt;
				}
				else
				{
					Log.d(LOG_TAG, "Failed to add after all the tries! considering stripe filled");
					break;
				}
			} // generating until stripe is filled

		} // generating stripes
		
		// The previous particles are replaced wholesale.
		mParticles = new Particle[cnt];
		lParticles.toArray(mParticles);
		
		// apply speed variation
		if ( cnt != 0 )
		{
			for ( Particle p : mParticles )
			{
				// by default the adjust parameter will be -1, means it is not set, now it is time to set it
				if ( p.speedAdjust == -1 )
					p.speedAdjust = mSpeedVariation != 0 ? (mSpeedVariation / 2) - mRandom.nextInt(mSpeedVariation) : 0;
			}
		}
		
		return cnt;
	}
	
	/**
	 * particles speed in pixels per second
	 * @param	speedPixSec	moving speed in pixels per second
	 * @param	speedVariation	to add some variance to particle speeds, a little bit random adjusts will be added
	 * 			to each particle during generate()
	 */
	public void setSpeed(int speedPixSec, int speedVariation)
	{
		mSpeedPixSec = speedPixSec;
		mSpeedVariation = speedVariation;
	}
	
	/**
	 * same as setSpeed(speedPixSec, 0), so no variance here
	 */
	public void setSpeed(int speedPixSec)
	{
		setSpeed(speedPixSec, 0);
	}
	
	public int getSpeed()
	{
		return mSpeedPixSec;
	}
	 
	 /**
	  * Should be called during each render to update the particles positions according to their speed etc..
	  * @param	timeDelta	Time delta in milliseconds between previous and current call
	  */
	 public void update(int timeDelta)
	 {
		 // move all the particles vertically - just increase y
		 for ( Particle p : mParticles )
		 {
			 // generate() must run before this, so that mParticles exists. Example: at 10 px/s
			 // with an adjust of 2 over 50 ms, y grows by 0.6 px.
			 p.y += (float)(mSpeedPixSec + p.speedAdjust) * (float)timeDelta / 1000.0f;

			 // A particle wraps only once its top is past the bottom, which means it is fully out.
			 if ( p.y > mRect.bottom )
			 {
				 float over = p.y - mRect.bottom;
				 
				 // let it again smooth out of the bottom rect
				 p.y = mRect.top - p.height + over;
				 
				 if ( mRandomizeInStripes )
				 {
					 randomizePosInStripe(p, p.width);
				 }
			 }
		 }	// move each particle
	 }

	 /**
	  * Randomizes particle horizontal position inside its stripe.
	  * 
	  * @param p		particle to be randomized inside its stripe
	  * @param prevWidth	width of its previous type
	  */
	private void randomizePosInStripe(Particle p, int prevWidth) {
		// The stripe is taken from the particle's old centre, using its previous width.
		int curStripe = (int)(p.x + prevWidth / 2 - mRect.left) / mStripeWidth;
		
		// we have vertical stripes, so start X for all of them are same, and its width nust also be same
		int defaultNewX 	= mRect.left + curStripe * mStripeWidth + mStripeWidth / 2 - p.width / 2;
		// This out-of-range value makes the loop below pick at least one random shift.
		int randomXShift 	= 10000;
		
		// lets make sure that particle center will stay in the correct stripe
		while ( ( (int)(defaultNewX + randomXShift + p.width / 2) - mRect.left ) / mStripeWidth != curStripe )
		{
			// The shift lies in (-w/2, w/2], and it is redrawn until the shifted centre stays in
			// curStripe.
			randomXShift = mStripeWidth / 2 - mRandom.nextInt(mStripeWidth);
		}
		 
		p.x = defaultNewX + randomXShift;
	}
	 
	 /**
	  * @return	number of "particles"
	  */
	 public int getCount()
	 {
		 return mParticles != null ? mParticles.length : 0;
	 }

	 /**
	  * 
	  * @return	number of different types
	  */
	 public int getTypeCount()
	 {
		 return mTypes.size();
	 }
	 
	 public Rect getRect()
	 {
		 return mRect;
	 }
	 
	 // get the coordinates
	 public float getX(int idx)
	 {
		 return mParticles[idx].x;
	 }
	 
	 public float getY(int idx)
	 {
		 return mParticles[idx].y;
	 }
	 
	 public int getWidth(int idx)
	 {
		 return mParticles[idx].width;
	 }
	 
	 public int getHeight(int idx)
	 {
		 return mParticles[idx].height;
	 }

	 public int getTypeOf(int idx)
	 {
		 return mParticles[idx].type;
	 }
	 
	 /**
	  * Get the stripe to which x coordinate is falling into
	  */
	 public int getStripeOf(float x)
	 {
		 // The cast truncates toward zero, so x values just left of the rect also map to stripe 0.
		 return (int)(x - mRect.left) / mStripeWidth;
	 }
	 
	 /**
	  * Gets the stripe number of particle's center, not it's beginning
	  * 
	  * @param	p	particle to check
	  * @return	number of stripe to which center of the specified particle belongs
	  */
	 public int getStripeOf(Particle p)
	 {
		 return (int)(p.x + p.width / 2 - mRect.left) / mStripeWidth;
	 }
	 
	 public int getSpacing()
	 {
		 return mSpacing;
	 }
	 
	 // ///////////////// private
	 
	private void updateTypeVariables()
	{
		 Iterator<Integer> it = mTypes.keySet().iterator();
		 
		 mMaxTypeHeight = 0;
		 mMaxTypeWidth = 0;
		 mMinTypeHeight = 99999;
		 
		 while (it.hasNext())
		 {
			 int key = it.next();
			 
			 Point p = mTypes.get(key);
			 
			 // The extremes were reset above, so only the current types count.
			 mMaxTypeHeight = Math.max(mMaxTypeHeight, p.y);
			 mMinTypeHeight = Math.min(mMinTypeHeight, p.y);
			 mMaxTypeWidth = Math.max(mMaxTypeWidth, p.x);
		 }		
	}
}
