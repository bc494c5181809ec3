/*
 * Builds a fixed catalogue of particle effect settings. Each public static preset is made by one
 * positional constructor call, and the constructor copies every argument into the public field of
 * the same name. Nothing in this class reads or acts on those fields, so other code looks the
 * settings up through the static references. Static fields are initialized in declaration order,
 * so globalScale already holds 1f when each preset multiplies its scale by it, and later writes to
 * globalScale leave presets that are already built unchanged. The presets and their fields are
 * neither final nor copied, so changing a field on one preset changes it for every user of that
 * shared instance.
 */
package com.melvirex.dragonoverseer;

/**
 * Holds one effect's settings and has no behavior besides its constructor. Nothing is validated,
 * copied or defaulted, so a preset carries exactly the values written in its constructor call.
 */
public class ParticlePreset {
	
	// multiplier applied to the scale of every preset below
	static float globalScale = 1f;
	
	/**
	 * globalScale is declared above this line, so textual initialization order gives it 1f before
	 * this product runs, and scale becomes 1f * 1 = 1f once, at class load. Read by position, this
	 * call gives lifetime 7, a 550 by 550 texture, particleType "particle", fadeOut true,
	 * randomRotation false and collidable true. particleCountMin/Max are 20 and 80, speedMin/Max
	 * are 50 and 100, alphaMin/Max are 3.5 and 5, and drag is 300. The tab gaps between arguments
	 * only group them visually; Java binds each one by its position alone.
	 */
	public static ParticlePreset pixelGlowSticky = new ParticlePreset("particle_pixel_glow",	globalScale * 1, 7,		550, 550,		"particle", "center:_DESTINATIONAREAX:60:_DESTINATIONAREAY:60:_STICKYAREA",	true, false, true,		"Burst", 0.02f, 0.1f, 2, 2,		10, 10,		"Aligned", 0, 360,		0, 0,		0, 0,		20, 80,		50, 100,	"Destination", 0, 360,		0, 360,		0, 0,	0, 0,	false, 3.5f, 5f,	0.1f, 0.4f,		0f,		20, 20, 20,		6, 3,	0, 0,	0.001f, 0,	300, 0.7f, 1.2f,	0);
	/**
	 * alphaFadeIn and alphaFadeOut are written as 440/1000f, which is float division and gives
	 * 0.44f; without the f suffix, 440/1000 would be integer division and give 0. The other values
	 * are lifetime 1000, alphaMin/Max 500, spawnIntervalMin/Max 0.4 to 0.5, offsetMin/Max 0.1,
	 * velocityMin/Max 500, rollMin/Max 30 and exactly one particle, since the count pair is 1 and
	 * 1.
	 */
	public static ParticlePreset lavaball = new ParticlePreset("particle_lavaball",	globalScale * 1, 1000,		0, 0,		"particle", "none",	true, false, false,		"Burst", 0.4f, 0.5f, 0.1f, 0.1f,		500, 500,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 1,		0, 0,	"Destination", 0, 360,		0, 360,		30, 30,	0, 0,	false, 500, 500,	440/1000f, 440/1000f,		0,		20, 20, 20,		20, 20,	0, 0,	0.001f, 0,	300, 0.7f, 1.2f,	0);
	/**
	 * Scale is 1f, lifetime is 1.3 and the texture is 180 by 50, with fadeOut false and hasGravity
	 * true. Under "NonAligned", angleMin/Max are -110 to -70, with 3 to 5 particles at speed 3 to
	 * 10 and rollMin/Max of -22.5 to 22.5. Of the thirteen values after gravity, the five tint
	 * fields get 20, 20, 20, 5 and 5. Then lifeMin/Max get 0.3 and 0.7, lifeFadeIn gets 100000,
	 * lifeFadeOut gets 0 and drag gets 300.
	 */
	public static ParticlePreset smokeBlack = new ParticlePreset("particle_smoke_black",	globalScale * 1, 1.3f,		180, 50,		"particle", "none",	false, false, false,		"Burst", 0.05f, 0.08f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		3, 5,		3, 10,	"Direction", 0, 360,		0, 360,		-22.5f, 22.5f,	0, 360,	true, 1, 2.6f,	0.3f, 0.7f,		0f,		20, 20, 20,		5, 5,	0.3f, 0.7f,	100000	, 0, 300, 0, 0, 0);
	/**
	 * This preset and smokeBlackDim below share their spawn interval of 6.1, spinMin/Max of -750
	 * and -1050, 50 to 60 particles, speed 400, lifeFadeIn 20, lifeFadeOut 0.9 and a scale of
	 * 1.2f. They differ in effectName, lifetime (1 against 0.7), collidable (true against false),
	 * alphaMin/Max (1.1 to 2.2 against 3 to 4), alphaFadeIn/Out (0.6 and 1 against 0.3 and 0.5)
	 * and lifeMin/Max (-0.6 to 0.9 against 0 to 0.6).
	 */
	public static ParticlePreset fireDarkMid = new ParticlePreset("particle_fire",	globalScale * 1.2f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 6.1f, 6.1f, 0, 0,		0, 0,		"Aligned", 0, 360,		-750, -1050,		0, 0,		50, 60,		400, 400,	"Direction", 0, 360,		0, 360,		-10, 10,	0, 360,		false, 1.1f, 2.2f,	0.6f, 1f,		0f,		20, 20, 20,		20, 20,	-0.6f, 0.9f,	20	, 0.9f, 300, 0, 0, 0);
	public static ParticlePreset smokeBlackDim = new ParticlePreset("particle_smoke_black_dim",	globalScale * 1.2f, 0.7f,		0, 0,		"particle", "none",	false, false, false,		"Burst", 6.1f, 6.1f, 0, 0,		0, 0,		"Aligned", 0, 360,		-750, -1050,		0, 0,		50, 60,		400, 400,	"Direction", 0, 360,		0, 360,		-10, 10,	0, 360,		false, 3, 4,	0.3f, 0.5f,		0f,		20, 20, 20,		20, 20,	0, 0.6f,	20	, 0.9f, 300, 0, 0, 0);
	public static ParticlePreset crystals = new ParticlePreset("particle_crystals",	globalScale * 1.3f, 2.2f,		170, 170,		"particle", "none",	true, false, true,		"Burst", 0.35f, 0.7f, 4, 4,		8, 8,		"Aligned", 0, 360,		0, 0,		0, 0,		2, 4,		0, 0,	"Destination", 0, 360,		0, 360, 0, 0,	0, 360,		false, 7, 7,	0.5f, 2.2f,		0f,		10, 14, 20,		14, 8,	0, 0,	0.001f, 0,	300, 0.7f, 1.2f,	0);
	public static ParticlePreset fireSmall = new ParticlePreset("particle_fire",	globalScale * 1.3f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.001f, 0.002f, 0, 0,		0, 0,		"NonAligned", 0, 360,		40, 60,		0, 0,		2, 4,		2, 10,	"Direction", 0, 360,		0, 360,		-45, 45,	0, 360,		true, 0.5f, 1.4f,	0.5f, 1.8f,		0f,		20, 20, 20,		20, 20,	-0.7f, -0.2f,	100000	, 0, 300, 0.7f, 1.2f,	0);
	/**
	 * speedMin/Max are -4 and 4, so a speed pair may straddle zero. pitchMin/Max are both 90, and
	 * the tint values 20, 30, 14, 6, 3 depart from the 20, 20, 20 opening most presets use.
	 * lightGroundDimSmall further down keeps this speed, pitch and tint layout with its own
	 * texture name.
	 */
	public static ParticlePreset lightGroundDim = new ParticlePreset("particle_light_ground_dim",	globalScale * 1.1f, 0.8f,		260, 0,		"particle", "none",	true, false, true,		"Burst", 0.025f, 0.05f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 3,			-4, 4,	"Direction", 0, 360,		90, 90, 0, 0,		0, 0,		false, 0.7f, 1.6f,	0.8f, 1.5f,		0f,		20, 30, 14,		6, 3,	-0.25f, 0.5f,	0.001f, 0,	300, 0, 0, 0);
	public static ParticlePreset fireBlackFaint = new ParticlePreset("particle_fire_black",	globalScale * 1.8f, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.001f, 0.002f, 0, 0,		0, 0,		"NonAligned", 0, 360,		40, 60,		0, 0,		2, 3,		2, 10,	"Direction", 0, 360,		0, 360,		-45, 45,	0, 360,		false, 0.5f, 1.4f,	0.5f, 1.8f,		0f,		20, 20, 20,		20, 20,	-0.7f, -0.2f,	100000	, 0, 300, 0.7f, 1.2f,	0);
	/**
	 * Both angleMin/Max and pitchMin/Max are -110 to -70, and spinMin/Max run from 50 to 200.
	 * After gravity the thirteen trailing values bind as tint 20, 30, 20, 10, 5, then lifeMin/Max
	 * -0.6 and -0.4, lifeFadeIn 1000, lifeFadeOut 0.3, drag 300, turbulence 0.7 and wobble and
	 * shimmer 0. The texture is 150 wide and 0 high.
	 */
	public static ParticlePreset fireBlackDimRising = new ParticlePreset("particle_fire_black_dim",	globalScale * 1.6f, 1,		150, 0,		"particle", "none",	false, false, false,		"Burst", 0.005f, 0.01f, 0, 0,		0, 0,		"NonAligned", -110, -70,		50, 200,		0, 0,		3, 12,		2, 10,	"Direction", 0, 360,		-110, -70,		-45, 45,	0, 360,		false, 0.8f, 1.15f,	0.4f, 1.2f,		0f,		20, 30, 20,		10, 5,	-0.6f, -0.4f,	1000	, 0.3f, 300, 0.7f, 0, 0);
	/**
	 * The attachment string holds colon-separated tokens with numbers, and drainPurple on the next
	 * line passes the identical string. Under alignment "DestinationY", spinMin/Max are 400, a
	 * single particle moves at speed 200, and spawnShape "Direction" gets emitAngleMin/Max of -65
	 * to 360 with pitch and yaw fixed at 180. alphaMin/Max are 10, and alphaFadeIn/Out are 1.2 and
	 * 2.4.
	 */
	public static ParticlePreset drainOrange = new ParticlePreset("particle_drain_orange",	globalScale * 1, 5,		0, 0,		"particle", "_XY:100:450:_DESTINATIONAREAY:1000:",	true, true, true,		"Burst", 0.05f, 0.05f, 0, 0,		0, 0,		"DestinationY", 0, 360,		400, 400,		0, 0,		1, 1,		200, 200,	"Direction", -65, 360,		180, 180,		0, 0,	180, 180,		true, 10, 10,	1.2f, 2.4f,		0f,		20, 20, 20,		20, 20,	0, 0,	0, 0		, 300, 0, 0, 0);
	/**
	 * This differs from drainOrange in particleType ("interval" instead of "particle") and
	 * textureHeight (200). It also differs in spawnIntervalMin/Max (0.01), offsetMin/Max (0.35 to
	 * 0.55), velocityMin/Max (0.3 to 0.8), speed (300), alphaFadeIn/Out (0.8 and 2.2) and tint
	 * values 6 and 2 in place of 20 and 20.
	 */
	public static ParticlePreset drainPurple = new ParticlePreset("particle_drain_purple4",	globalScale * 1, 5,		0, 200,		"interval", "_XY:100:450:_DESTINATIONAREAY:1000:",	true, true, true,		"Burst", 0.01f, 0.01f, 0.35f, 0.55f,		0.3f, 0.8f,		"DestinationY", 0, 360,		400, 400,		0, 0,		1, 1,		300, 300,	"Direction", -65, 360,		180, 180,		0, 0,	180, 180,		true, 10, 10,	0.8f, 2.2f,		0f,		20, 20, 20,		6, 2,	0, 0,	0, 0		, 300, 0, 0, 0);
	/**
	 * gravity is 0.15. After the five tint values of 20, lifeMin/Max get -0.6 and 1, lifeFadeIn
	 * gets 20, lifeFadeOut gets 40, drag gets 3000 and turbulence gets 0.1. That drag is ten times
	 * the 300 passed by most presets, and twirlTealSmall and astral pass 3000 as well.
	 */
	public static ParticlePreset twirlTeal = new ParticlePreset("particle_twirl_teal",	globalScale * 1.5f, 0.5f,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		15, 15,		0, 0,	"Direction", 0, 360,		0, 360,		40, 130,	0, 360,		false, 1.4f, 1.8f,	0.6f, 0.7f,		0.15f,		20, 20, 20,		20, 20,	-0.6f, 1,	20		, 40, 3000, 0.1f, 0, 0);
	public static ParticlePreset twirlTealSmall = new ParticlePreset("particle_twirl_teal",	globalScale * 1, 2,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.1f, 0.15f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		3, 3,		0, 0,	"Direction", 0, 360,		0, 360,		70, 180,	0, 360,		false, 1.4f, 1.8f,	0.6f, 1.2f,		0f,		40, 40, 20,		20, 20,	0, 0.5f,	20		, 40, 3000, 0.1f, 0, 0);
	/**
	 * iceshardLong further down repeats this call except for scale (1.3f against 1.1f), lifetime
	 * (3.2 against 1.3), texture size (135 against 155), spawnIntervalMin/Max (0.003 to 0.06
	 * against 0.05 to 0.1) and the first tint value (45 against 40). Here spawnShape "Destination"
	 * takes emitAngleMin/Max of -85 and -89, rollMin/Max of -45 to 45 and yawMin/Max of -90.
	 */
	public static ParticlePreset iceshard = new ParticlePreset("particle_iceshard"	,globalScale * 1.1f, 1.3f,	155, 155,	"particle", "center", false, true, true, "Burst",		0.05f, 0.1f,	0, 0, 0, 0, "Aligned", 0,360, 0, 0,	0, 0,	4,6,	30,100,	"Destination", -85,-89, 0,0,	-45,45, -90,-90, true, 1.7f,2.2f,	0.05f, 0.3f,	0f,	40, 30, 20,	10,5, 0,0, 100000, 0,300, 0.7f,1.2f, 0);
	/**
	 * The trailing arguments are packed unevenly ("0.1f,1000, 80, 300,20.8f,0, 0"), so count
	 * positions rather than follow the spacing. By position, lifeMin/Max are 0 and 0.1, lifeFadeIn
	 * is 1000, lifeFadeOut is 80, drag is 300, turbulence is 20.8 and wobble and shimmer are 0.
	 * Earlier values are spinMin/Max 2500 to 4000, 50 to 60 particles and speed 0.001.
	 */
	public static ParticlePreset iceshardSticky = new ParticlePreset("particle_iceshard",	globalScale * 1.25f, 4,		600, 600,	"particle", "center_DESTINATIONAREAX:1:_DESTINATIONAREAY:1:_STICKYAREA",	true, false, true,		"Burst", 0.5f, 1f, 0, 0,		0, 0,		"Aligned", 0, 360,		2500, 4000,	0, 0,		50, 60,		0.001f, 0.001f, "Destination", 0, 360,		0, 360,		0, 0,		90, 90,		true, 8, 10,	0.15f, 0.7f,		0f,		50, 30, 20,		5, 3,	0, 0.1f,1000,	80, 300,20.8f,0, 0);
	/**
	 * spawnIntervalMin/Max are both 8, spinMin/Max are both 1500, and 30 particles move at speed
	 * 0.1. In the trailing group "0, 0, 0, 60, 300, 20, 0, 0", lifeMin/Max take the first two
	 * zeros, then lifeFadeIn is 0, lifeFadeOut is 60, drag is 300 and turbulence is 20. The
	 * attachment string carries a zero after its second area token, unlike the 1 used by
	 * iceshardSticky.
	 */
	public static ParticlePreset iceshardWide = new ParticlePreset("particle_iceshard",	globalScale * 1, 0.6f,		1000, 600,		"particle", "center_DESTINATIONAREAX:40:_DESTINATIONAREAY:0:_STICKYAREA",	true, false, true,		"Burst", 8, 8, 0, 0,		0, 0,		"Aligned", 0, 360,		1500, 1500,	0, 0,		30, 30,		0.1f, 0.1f, "Destination", 0, 360,		0, 360,		0, 0,		0, 360,		false, 6, 7,	0.4f, 2.2f,		0f,		20, 20, 20,		5, 3,	0, 0,	0, 60		, 300, 20, 0, 0);
	/**
	 * lifeFadeIn is -100 here, and darkCollisionSmall, darkRed and the three lightCollision
	 * presets pass the same value. yawMin/Max are 220 to 320, and the tint values are 20, 20, 10,
	 * 3, 1. lifeMin/Max are 1 and 2.4.
	 */
	public static ParticlePreset darkCollision = new ParticlePreset("particle_dark_collision",	globalScale * 1.1f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.1f, 0.1f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 3,		0, 0,	"Direction", 0, 360,		0, 360,		-40, 40,	220, 320,		false, 0.7f, 1.3f,	0.15f, 0.4f,		0f,		20, 20, 10,		3, 1,	1, 2.4f,	-100	, 0, 300, 0, 0, 0);
	public static ParticlePreset darkCollisionSmall = new ParticlePreset("particle_dark_collision",	globalScale * 0.9f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		12, 16,		0, 0,	"Direction", 0, 360,		0, 360,		-40, 40,	0, 360,		false, 0.6f, 1.2f,	0.15f, 0.35f,		0f,		20, 20, 10,		2, 1,	1, 2,	-100	, 0, 300, 0, 0, 0);
	public static ParticlePreset darkRed = new ParticlePreset("particle_dark_red",	globalScale * 1, 2,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.03f, 0.07f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		3, 9,		0, 0,	"Direction", 0, 360,		0, 360,		-40, 40,	0, 360,		false, 0.7f, 1,	0.1f, 0.4f,		0f,		20, 20, 10,		3, 1,	1, 2.5f,	-100	, 0, 300, 0, 0, 0);
	/**
	 * fireBurst further down is this same call with scale 0.8f instead of 0.9f and a spawn
	 * interval of 0.1 instead of 0.2. Both pass spinMin/Max -750 and -900, 50 to 60 particles,
	 * speed 100 to 400, hasGravity true, lifeMin/Max -1 and 1.6, lifeFadeIn 20 and drag 300.
	 */
	public static ParticlePreset fireLarge = new ParticlePreset("particle_fire",	globalScale * 0.9f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		-750, -900,		0, 0,		50, 60,		100, 400,	"Direction", 0, 360,		0, 360,		-10, 10,	0, 360,		true, 0.6f, 1.4f,	0.8f, 1.2f,		0f,		20, 20, 20,		20, 20,	-1, 1.6f,	20		, 0, 300, 0, 0, 0);
	public static ParticlePreset fireDarkredBurst = new ParticlePreset("particle_fire_darkred",	globalScale * 1.5f, 5,		80, 0,		"particle", "none",	false, false, true,		"Burst", 0.08f, 0.1f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		1, 1,		5, 14,	"Direction", 0, 360,		0, 360,		-22.5f, 22.5f,	0, 360,		true, 2.5f, 3.5f,	0.6f, 2.5f,		0f,		20, 20, 20,		5, 5,	0.05f, 0.15f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset fireDarkredSmall = new ParticlePreset("particle_fire_darkred",	globalScale * 1.5f, 1,		80, 0,		"particle", "none",	false, false, false,		"Burst", 0.08f, 0.12f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		1, 1,		5, 20,	"Direction", 0, 360,		0, 360,		-42.5f, 42.5f,	0, 360,		true, 1, 2,	1.4f, 1.6f,		0f,		20, 20, 20,		5, 5,	0.2f, 0.3f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset redPurpleTint = new ParticlePreset("particle_red_purpletint",	globalScale * 1.8f, 2,		0, 0,		"particle", "none",	true, false, true,		"Burst", 0.4f, 0.4f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 1,		0, 0,	"Destination", 0, 360,		0, 360,		0, 0,	0, 0,	false, 1, 1.2f,	1f, 1f,		0f,		20, 20, 20,		20, 20,	0.3f, 0.6f,	0.001f, 0,	300, 0, 0, 0);
	public static ParticlePreset pixelGlowSoft = new ParticlePreset("particle_pixel_glow",	globalScale * 1, 1.5f,		0, 0,		"particle", "_XY:500:500:_DESTINATIONAREAX:3:_DESTINATIONAREAY:3:",	false, false, true,		"Burst", 0.02f, 0.05f, 0, 0,		0, 0,		"Destination", 0, 360,		1200, 1200,		0, 0,		1, 1,		120, 120,	"Destination", 70, 70,		0, 360,		0, 0,	0, 0,	false, 2.4f, 2.4f,	0.5f, 0.8f,		0f,		20, 20, 10,		10, 5,	-0.3f, -0.2f,	0, 60		, 300, 0, 0, 0);
	/**
	 * This is laid out like lavaball but with 650/1000f, which gives 0.65f for alphaFadeIn and
	 * alphaFadeOut, and with rollMin/Max at 0 instead of 30.
	 */
	public static ParticlePreset wishmaster = new ParticlePreset("particle_wishmaster",	globalScale * 1, 1000,		0, 0,		"particle", "none",	true, false, false,		"Burst", 0.4f, 0.5f, 0.1f, 0.1f,		500, 500,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 1,		0, 0,	"Destination", 0, 360,		0, 360,		0, 0,	0, 0,	false, 500, 500,	650/1000f, 650/1000f,		0,		20, 20, 20,		20, 20,	0, 0,	0.001f, 0,	300, 0.7f, 1.2f, 0);
	public static ParticlePreset elements = new ParticlePreset("particle_elements5",	globalScale * 1, 0.65f,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.05f, 0.1f, 0, 0,		0, 0,		"DestinationY", 0, 360,		0, 0,		0, 0,		2, 3,		0, 0,	"Direction", 0, 360,		0, 360,		-400, 400,	0, 360,		false, 0.8f, 1.1f,	0.6f, 1.2f,		0.1f,		20, 20, 10,		10, 20,	-0.4f, -0.2f,	0, 0		, 300, 0, 0, 0);
	/**
	 * particleType is "burst". spawnIntervalMin/Max are 100.2 to 100.3, 18 particles are used,
	 * pitchMin/Max are -80 to -20 and rollMin/Max are -105 to 105. alphaMin/Max are 100 to 100.5,
	 * and the tint values open with 45, 25, 20. kaleidoscopeDim below uses 15 particles,
	 * rollMin/Max of -65 to 65 and tint 40, 10, 20.
	 */
	public static ParticlePreset kaleidoscope = new ParticlePreset("particle_kaleidoscope",	globalScale * 1.1f, 50,		0, 0,		"burst", "none",	false, false, true,		"Burst", 100.2f, 100.3f, 0,0,		0,0,		"DestinationY", 0, 360,		0, 0,		0, 0,		18, 18,		0, 0,	"Direction", 0, 360,		-80, -20,		-105, 105,	0, 360,		false, 100, 100.5f,	0.5f, 1.4f,		0f,		45, 25, 20,		20, 20,	-0.2f, 0.2f,	0, 0		, 300, 0, 0, 0);
	public static ParticlePreset kaleidoscopeDim = new ParticlePreset("particle_kaleidoscope_dim",	globalScale * 1.2f, 15,		0, 0,		"burst", "none",	false, false, true,		"Burst", 100, 100, 0,0,		0,0,		"DestinationY", 0, 360,		0, 0,		0, 0,		15, 15,		0, 0,	"Direction", 0, 360,		-80, -20,		-65, 65,	0, 360,		false, 100, 101,	0.5f, 1.4f,		0f,		40, 10, 20,		20, 20,	0, 0,	0, 0		, 300, 0, 0, 0);
	/**
	 * collisionBurst further down differs only in effectName, scale (1.55f against 1.6f) and
	 * particle count (2 to 3 against 1 to 2). Both end with lifeFadeIn 100000, lifeFadeOut 0.8,
	 * drag 200, turbulence 2 and wobble and shimmer 0.
	 */
	public static ParticlePreset collisionThin = new ParticlePreset("particle_collision_thin",	globalScale * 1.6f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.01f, 0.01f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 2,		0, 0,	"Direction", 0, 360,		0, 360,		0, 0,	0, 0,	true, 0.1f, 0.2f,	1, 2,		0f,		20, 20, 20,		10, 2,	0, 0,	100000	, 0.8f, 200, 2, 0, 0);
	/**
	 * lifetime is 100, and attachment is the single-token string "_X:1200:". One particle moves at
	 * speed 500. The tint values are 20, 4, 2, 0.07 and 0, so tintAlphaMax is the fraction 0.07
	 * and tintFade is 0.
	 */
	public static ParticlePreset beam = new ParticlePreset("particle_beam",	globalScale * 1, 100,		0, 0,		"particle", "_X:1200:",	false, true, true,		"Burst", 0.02f, 0.035f, 0, 0,		0, 0,		"NonAligned", 0, 360,		0, 0,		0, 0,		1, 1,		500, 500,	"Direction", 0, 360,		0, 0, 0, 0,	0, 0,	false, 3, 3,	1.2f, 3.7f,		0f,		20, 4, 2,		0.07f, 0,	0, 0,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset pixelGlow = new ParticlePreset("particle_pixel_glow",	globalScale * 1, 7,		0, 0,		"particle", "none",	false, true, true,		"Burst", 0.02f, 0.1f, 2, 2,		10, 10,		"Aligned", 0, 360,		-100, -100,		0, 0,		30, 100,		65, 180,	"Destination", 0, 360,		0, 360,		0, 0,	0, 0,	false, 5, 7,	0.1f, 0.4f,		0f,		20, 20, 20,		6, 3,	0, 0,	0.0001f	, 0, 300, 0.7f, 1.2f, 0);
	/**
	 * textureWidth is 1000 and textureHeight is 0. spinMin/Max are -300 and -1000, with 5 to 15
	 * particles at speed 150 to 450. In the trailing values, lifeMin is 0, lifeMax is -4,
	 * lifeFadeIn is -100000, lifeFadeOut is 0, drag is 300 and turbulence is 0.5.
	 */
	public static ParticlePreset sparkleDim = new ParticlePreset("particle_sparkle_dim",	globalScale * 1, 1,		1000, 0,		"particle", "none",	false, false, true,		"Burst", 0.02f, 0.035f, 0, 0,		0, 0,		"Aligned", 0, 360,		-300, -1000,		0, 0,		5, 15,		150, 450,	"Direction", 0, 360,		0, 360,		0, 0,	0, 360,		true, 0.2f, 0.4f,	0.6f, 1.2f,		0f,		20, 20, 20,		20, 20,	0, -4,	-100000, 0, 300, 0.5f, 0, 0);
	public static ParticlePreset astralSparkle = new ParticlePreset("particle_astral_2",	globalScale * 1.5f, 0.45f,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		-7000, -7000,		0, 0,		60, 90,		280, 280,	"Direction", 0, 360,		0, 360,		0, 0,	0, 0,	true, 1.93f, 1.93f,	0.2f, 0.7f,		0.2f,		20, 20, 20,		5, 10,	0.1f, 0.3f,	-1000	, 60, 300, 0, 0, 0);
	public static ParticlePreset lightCollisionLarge = new ParticlePreset("particle_light_collision",	globalScale * 1.35f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		24, 27,		0, 0,	"Direction", 0, 360,		0, 360,		-45, 45,	0, 360,		false, 0.5f, 1,	0.6f, 2.2f,		0f,		20, 20, 15,		5, 0,	0, 0,	-100	, 0, 300, 0, 0, 0);
	public static ParticlePreset lightCollisionSmall = new ParticlePreset("particle_light_collision",	globalScale * 1.0f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.05f, 0.1f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		3, 5,		0, 0,	"Direction", 0, 360,		0, 360,		-35, 35,	0, 360,		false, 0.5f, 1.4f,	0.7f, 1.5f,		0f,		20, 20, 10,		2, 1,	-0.2f, 0.5f,	-100	, 0, 300, 0, 0, 0);
	public static ParticlePreset lightCollisionBright = new ParticlePreset("particle_light_collision",	globalScale * 1.7f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.02f, 0.02f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		3, 5,		0, 0,	"Direction", 0, 360,		0, 360,		-15, 15,	220, 320,		true, 0.4f, 0.8f,	0.6f, 1.8f,		0f,		20, 20, 15,		5, 2,	0, 0,	-100	, 0, 300, 0, 0, 0);
	/**
	 * scaleMin/Max are 0 and 10, with 6 to 9 particles at speed 200 to 600. spawnShape
	 * "Orientation" gets rollMin/Max of -600 to 600 and yawMin/Max of 140 to 230. The tint values
	 * are 5, 20, 20, 5, 10. lifeFadeIn is 0, lifeFadeOut is 0.7, drag is 300 and turbulence is
	 * 0.4.
	 */
	public static ParticlePreset snowflakeWisp = new ParticlePreset("particle_snowflake_2",	globalScale * 1.1f, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.01f, 0.03f, 0, 0,		0, 0,		"NonAligned", 0, 360,		-600, -1040,		0, 10,		6, 9,		200, 600,	"Orientation", 0, 360,		0, 360,		-600, 600, 140, 230,		false, 0.2f, 0.8f,	0.3f, 1.5f,		0f,		5, 20, 20,		5, 10,	-0.2f, -0.2f,	0	, 0.7f, 300, 0.4f,0, 0);
	public static ParticlePreset smokeGreenDim = new ParticlePreset("particle_smoke_green_dim",	globalScale * 1, 4,		120, 0,		"particle", "none",	false, false, false,		"Burst", 0.3f, 0.4f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		5, 10,		10, 30,	"Direction", 0, 360,		0, 360,		-32.5f, 32.5f,	0, 360,		true, 1, 2,	0.4f, 1.6f,		0f,		20, 20, 20,		10, 10,	0.15f, 0.3f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset smokeBlueDim = new ParticlePreset("particle_smoke_blue_dim",	globalScale * 1.3f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.05f, 0.05f, 0, 0,		0, 0,		"Aligned", 0, 360,		-400, -600,		0, 0,		3, 6,		250, 290,	"Orientation", 0, 360,		0, 360,		-45, 45,	110, 250,		true, 0.5f, 1.3f,	0.5f, 1,		0f,		20, 20, 20,		20, 20,	-1.2f, -1.5f,	-100000	, 0.8f, 200, 2, 0, 0);
	public static ParticlePreset smokeBlueSmall = new ParticlePreset("particle_smoke_blue_dim",	globalScale * 0.5f, 1,		180, 180,		"particle", "none",	false, false, false,		"Burst", 0.1f, 0.4f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		3, 5,		5, 20,	"Direction", 0, 360,		0, 360,		-22.5f, 22.5f,	0, 360,		true, 5, 7,	0.5f, 2f,		0f,		20, 20, 20,		5, 5,	0.1f, 0.5f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset smokeDimWide = new ParticlePreset("particle_smoke_dim",	globalScale * 1, 0.5f,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.5f, 0.5f, 0.5f, 0.5f,		7.5f, 7.5f,		"NonAligned", -110, -70,		0, 0,		0, 0,		5, 5,		6, 17,	"Direction", 0, 360,		0, 360,		-22.5f, 22.5f,	0, 360,		true, 4, 6,	0.5f, 0.7f,		0f,		20, 20, 20,		20, 20,	0.05f, 0.15f,	100000	, 0, 300, 0, 0, 0);
	/**
	 * smokeDimLow on the next line repeats this call except for texture size (200 by 150 against
	 * 120 by 80), spawnIntervalMin/Max (0.35 to 0.5 against 0.6 to 0.8) and alphaFadeIn/Out (0.5
	 * and 2.2 against 0.3 and 1.6). Both open the tint values with 20, 0, 0.
	 */
	public static ParticlePreset smokeDimRising = new ParticlePreset("particle_smoke_dim",	globalScale * 1, 0.5f,		120, 80,		"particle", "none",	false, false, true,		"Burst", 0.6f, 0.8f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		1, 1,		5, 14,	"Direction", 0, 360,		0, 360,		-22.5f, 22.5f,	0, 360,		true, 4, 7,	0.3f, 1.6f,		0f,		20, 0, 0,		20, 10,	0.05f, 0.2f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset smokeDimLow = new ParticlePreset("particle_smoke_dim",	globalScale * 1, 0.5f,		200, 150,		"particle", "none",	false, false, true,		"Burst", 0.35f, 0.5f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		1, 1,		5, 14,	"Direction", 0, 360,		0, 360,		-22.5f, 22.5f,	0, 360,		true, 4, 7,	0.5f, 2.2f,		0f,		20, 0, 0,		20, 10,	0.05f, 0.2f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset shadowTendrilSmall = new ParticlePreset("particle_shadow_tendril",	globalScale * 1.3f, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.001f, 0.002f, 0,0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		2, 2,		2, 10,	"Direction", 0, 360,		0, 180,		-32.5f, 32.5f,	0, 360,		false, 1.0f, 1.6f,	0.5f, 1f,			0,		10, 20, 10,		5, 2,	0, 0.5f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset shadowTendrilMid = new ParticlePreset("particle_shadow_tendril",	globalScale * 1.3f, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		-400, -400,		0, 0,		30, 40,		110, 160,	"Direction", 0, 360,		0, 360,		0, 0,	0, 0,	true, 2, 2.5f,	0.4f, 0.5f,		0f,		20, 20, 20,		5, 10,	0.2f, 0.35f,	20	, 0.8f, 200, 0.5f, 0, 0);
	public static ParticlePreset shadowTendrilBig = new ParticlePreset("particle_shadow_tendril",	globalScale * 1.55f, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.4f, 0.7f, 0, 0,		0, 0,		"Aligned", 0, 360,		-70, -70,		0, 0,		6, 12,		60, 60,	"Direction", 0, 360,		110, 250,		0, 0,	0, 0,	true, 2, 2f,	0.2f, 0.5f,		0f,		20, 20, 20,		5, 10,	0.2f, 0.5f,	-100000	, 0.8f, 200, 0.5f, 0, 0);
	public static ParticlePreset lightGroundDimSmall = new ParticlePreset("particle_light_ground_dim2",	globalScale * 1.0f, 0.7f,		200, 0,		"particle", "none",	true, false, true,		"Burst", 0.05f, 0.1f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 1,		-4, 4,	"Direction", 0, 360,		90, 90, 0, 0,		0, 0,		false, 1.7f, 2.6f,	0.8f, 1.1f,		0f,		20, 30, 14,		6, 3,	-0.15f, 0.2f,	0.001f, 0,	300, 0, 0, 0);
	/**
	 * spawnShape is "Orientation", with emitAngleMin/Max of 45 to 85, pitch fixed at 0 and
	 * rollMin/Max of -120 and -160. lifeMin/Max are both -0.35.
	 */
	public static ParticlePreset trailGreen = new ParticlePreset("particle_trail_green",	globalScale * 1, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.4f, 0.8f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 1,		0, 0,	"Orientation", 45, 85,		0, 0,		-120, -160,	0, 360,		false, 2.5f, 2.5f,	1.2f, 1.8f,		0f,		10, 15, 20,		2, 2,	-0.35f, -0.35f,	100000	, 0, 300, 0.7f, 0, 0);
	public static ParticlePreset fireMedium = new ParticlePreset("particle_fire",	globalScale * 1, 1,		80, 80,		"particle", "center",	false, false, true,		"Burst", 0.05f, 0.1f, 0, 0,		0, 0,		"NonAligned", -110, -70,		90, 140,		0, 0,		7, 10,		70, 100,	"Destination", -90, 360,		0, 360,		-65, 65,	0, 360,		false, 0.4f, 1,	0.3f, 0.8f,		0f,		20, 30, 20,		6, 2,	-0.2f, -0.6f,	1000	, 0, 300, 0.6f, 0, 0);
	public static ParticlePreset fireWisp = new ParticlePreset("particle_fire",	globalScale * 1.2f, 0.4f,		80, 0,		"particle", "none",	false, false, true,		"Burst", 0.001f, 0.002f, 0, 0,		0, 0,		"NonAligned", -110, -70,		20, 100,		0, 0,		2, 4,		5, 20,	"Direction", 0, 360,		-160, -20,		-65, 65,	0, 360,		false, 0.4f, 1.5f,	0.7f, 1.2f,		0f,		20, 30, 20,		6, 2,	-0.6f, -0.4f,	1000	, 0, 300, 0.7f, 0, 0);
	/**
	 * particleType is "interval" and attachment is "center". Both alignment and spawnShape are
	 * "Destination", and spawnShape takes emitAngleMin/Max of -90 to -82. offsetMin/Max are 2,
	 * velocityMin/Max are 30, and one particle moves at speed 200 with alphaMin/Max of 100.
	 */
	public static ParticlePreset fireInterval = new ParticlePreset("particle_fire",	globalScale * 1.1f, 40,		80, 80,		"interval", "center",	false, false, true,		"Burst", 0.03f, 0.08f, 2, 2,		30, 30,		"Destination", 0, 360,		0, 0,		0, 0,		1, 1,		200, 200,	"Destination", -90, -82,		0, 360,		-65, 65,	0, 360,		false, 100, 100,	0.3f, 0.8f,		0f,		20, 30, 20,		6, 2,	0, 0,	1000	, 0, 300, 0.7f, 0, 0);
	/**
	 * fireDirectionalXLarge on the next line differs only in lifetime (0.5 against 1),
	 * offsetMin/Max (1.5 against 0), velocityMin/Max (4 against 0) and alphaMin/Max (3 to 4
	 * against 4 to 5). Both pass attachment "_XY:400:0:" and alignment "DestinationX".
	 */
	public static ParticlePreset fireDirectionalX = new ParticlePreset("particle_fire",	globalScale * 1, 1,		0, 0,		"particle", "_XY:400:0:",	true, true, true,		"Burst", 0.05f, 0.05f, 0, 0,		0, 0,		"DestinationX", 0, 360,		400, 400,		0, 0,		1, 1,		35, 35,	"Direction", -65, 360,		-90, -90,		-45, 45,	0, 360,		false, 4, 5,	0.3f, 1.2f,		0f,		20, 20, 20,		10, 5,	0, 0,	0, 0		, 300, 0, 0, 0);
	public static ParticlePreset fireDirectionalXLarge = new ParticlePreset("particle_fire",	globalScale * 1, 0.5f,		0, 0,		"particle", "_XY:400:0:",	true, true, true,		"Burst", 0.05f, 0.05f, 1.5f, 1.5f,		4, 4, 		"DestinationX", 0, 360,		400, 400,		0, 0,		1, 1,		35, 35,	"Direction", -65, 360,		-90, -90,		-45, 45,	0, 360,		false, 3, 4,	0.3f, 1.2f,		0f,		20, 20, 20,		10, 5,	0, 0,	0, 0		, 300, 0, 0, 0);
	/**
	 * fireBlackBurst further down repeats this call with effectName "particle_fire_black", scale
	 * 1.5f and collidable false. smokeBlueDim uses the same spin, spawnShape and trailing values
	 * but speed 250 to 290.
	 */
	public static ParticlePreset fireSparks = new ParticlePreset("particle_fire",	globalScale * 1.3f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.005f, 0.005f, 0, 0,		0, 0,		"Aligned", 0, 360,		-400, -600,		0, 0,		3, 6,		280, 330,	"Orientation", 0, 360,		0, 360,		-45, 45,	110, 250,		true, 0.5f, 1.3f,	0.35f, 1,		0f,		20, 20, 20,		20, 20,	-1.2f, -1.5f,	-100000	, 0.8f, 200, 2, 0, 0);
	public static ParticlePreset fireBlackBurst = new ParticlePreset("particle_fire_black",	globalScale * 1.5f, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.005f, 0.005f, 0, 0,		0, 0,		"Aligned", 0, 360,		-400, -600,		0, 0,		3, 6,		280, 330,	"Orientation", 0, 360,		0, 360,		-45, 45,	110, 250,		true, 0.5f, 1.3f,	0.35f, 1,		0f,		20, 20, 20,		20, 20,	-1.2f, -1.5f,	-100000	, 0.8f, 200, 2, 0, 0);
	public static ParticlePreset astralStar = new ParticlePreset("particle_astral_star",	globalScale * 1.6f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.1f, 0.3f, 0, 0,		0, 0,		"NonAligned", 0, 360,		0, 0,		0, 0,		1, 1,		0, 0,	"Direction", 0, 360,		0, 0, 15, 65,	0, 360,		false, 4, 4,	0.8f, 1.3f,		0.1f,		20, 20, 20,		20, 20,	-0.15f, -0.2f,	0	, 0, 300, 0, 0, 0);
	public static ParticlePreset astralElemental = new ParticlePreset("particle_astral_elemental",	globalScale * 1.4f, 0.65f,		80, 80,		"burst", "none",	false, false, true,		"Burst", 0.1f, 0.2f, 0, 0,		0, 0,		"DestinationY", 0, 360,		0, 0,		0, 0,		1, 2,		0, 0,	"Direction", 0, 360,		-80, -20,		-205, 205,	0, 360,		false, 2, 3,	0.2f, 1,			0,		10, 20, 20,		10, 5,	0, 0.8f, 	0, 0		, 300, 0, 0, 0);
	public static ParticlePreset snowflakeLarge = new ParticlePreset("particle_snowflake_2",	globalScale * 1.0f, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		-600, -1040,		0, 5,		40, 60,		200, 550,	"Orientation", 0, 360,		0, 360,		-600, 600, 0, 360,		false, 0.3f, 1.6f,	0.3f, 1.5f,		0f,		5, 20, 15,		2, 5,	-0.2f, -0.2f,	40	, 0.7f, 300, 0.4f,0, 0);
	public static ParticlePreset fireBlackLarge = new ParticlePreset("particle_fire_black",	globalScale * 1.2f, 1,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		-750, -900,		0, 0,		65, 90,		100, 400,	"Direction", 0, 360,		0, 360,		-10, 10,	0, 360,		true, 0.6f, 1.4f,	0.8f, 1.2f,		0f,		20, 20, 20,		20, 20,	-1, 1.6f,	20		, 0, 300, 0, 0, 0);
	public static ParticlePreset fireBlue = new ParticlePreset("particle_fire_blue",	globalScale * 1.5f, 2,		135, 135,		"particle", "center",	false, true, true,		"Burst", 0.005f, 0.01f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		7, 16,		30, 100,	"Destination", 45, 65,		0, 0,		-45, 45,	-90, -90,		true, 0.6f, 1.2f,	0.05f, 0.1f,		0f,		20, 20, 20,		20, 20,	0, 0.2f,	100000	, 0, 300, 0.7f, 1.2f,	0);
	public static ParticlePreset vortex = new ParticlePreset("particle_vortex_2",	globalScale * 1.5f, 2,		115, 115,		"particle", "center",	false, false, true,		"Burst", 0.0075f, 0.09f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 2,		30, 100,	"Destination", 45, 65,		0, 0,		-45, 45,	-90, -90,		true, 1.7f, 2.2f,	0.05f, 0.15f,		0f,		20, 20, 20,		20, 20,	0, 0.4f,	100000	, 0, 300, 0.7f, 1.2f,	0);
	public static ParticlePreset breathFrost = new ParticlePreset("particle_breath_frost",	globalScale * 1.3f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.001f, 0.002f, 0, 0,		0, 0,		"NonAligned", 0, 360,		40, 60,		0, 0,		2, 6,		2, 10,	"Direction", 0, 360,		0, 360,		-45, 45,	0, 360,		true, 0.5f, 1.4f,	0.65f, 2.3f,		0f,		20, 20, 20,		20, 20,	-0.7f, -0.2f,	100000	, 0, 300, 0.7f, 1.2f,	0);
	public static ParticlePreset astralRing = new ParticlePreset("particle_astral_2",	globalScale * 1.55f, 0.3f,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.3f, 1.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		-5000, -5000,		0, 0,		15, 20,		200, 200,	"Direction", 0, 360,		110, 250,		0, 0,	0, 0,	true, 1.8f, 1.8f,	0.2f, 0.7f,		0.2f,		20, 20, 20,		5, 10,	0.1f, 0.3f,	-1000	, 60, 300, 0, 0, 0);
	public static ParticlePreset astral = new ParticlePreset("particle_astral",	globalScale * 1.55f, 0.6f,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.1f, 0.3f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 2,		0, 0,	"Direction", 0, 360,		0, 360,		0, 0,	170, 190,		false, 1, 1,	1, 1,		0.4f,		20, 20, 2,		2, 5,	0, 0,	20		, 40, 3000, 0.1f, 0, 0);
	public static ParticlePreset collisionBurst = new ParticlePreset("particle_collision",	globalScale * 1.55f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.01f, 0.01f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		2, 3,		0, 0,	"Direction", 0, 360,		0, 360,		0, 0,	0, 0,	true, 0.1f, 0.2f,	1, 2,		0f,		20, 20, 20,		10, 2,	0, 0,	100000	, 0.8f, 200, 2, 0, 0);
	public static ParticlePreset smokeBlueLarge = new ParticlePreset("particle_smoke_blue_dim",	globalScale * 0.9f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.2f, 0.2f, 0, 0,		0, 0,		"Aligned", 0, 360,		-750, -900,		0, 0,		40, 50,		100, 650,	"Direction", 0, 360,		0, 360,		-10, 10,	0, 360,		true, 0.8f, 1.7f,	0.8f, 1.2f,		0f,		20, 20, 20,		20, 20,	-1, 1.6f,	20		, 0, 300, 0, 0, 0);
	/**
	 * debuffBurst and debuffSlow are the only presets whose emissionMode is "Continuous", and both
	 * pass particleType "burst". This one has gravity 0.8, speed 0.002 to 0.004, tint 50, 35, 27,
	 * 3, 6 and lifeMin/Max of -0.3 and -0.7. debuffSlow passes gravity 0.5 and tint 40, 45, 27.
	 */
	public static ParticlePreset debuffBurst = new ParticlePreset("particle_debuff",	globalScale * 1, 1.2f,		300, 260,		"burst", "none",	false, false, true,		"Continuous", 0.02f, 0.05f, 0, 0,		0, 0,		"NonAligned", 85, 95,		0, 0,		0, 0,		4, 8,		0.002f, 0.004f,	"Direction", 0, 360,		0, 360,		-20, 20,	0, 360,		false, 1.1f, 1.6f,	0.4f, 1.2f,		0.8f,		50, 35, 27,		3, 6,	-0.3f, -0.7f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset debuffSlow = new ParticlePreset("particle_debuff",	globalScale * 1, 1,		260, 220,		"burst", "none",	false, false, true,		"Continuous", 0.05f, 0.13f, 0, 0,		0, 0,		"NonAligned", 85, 95,		0, 0,		0, 0,		4, 8,		0.002f, 0.004f,	"Direction", 0, 360,		0, 360,		-20, 20,	0, 360,		false, 1.6f, 2.2f,	0.3f, 1.1f,		0.5f,		40, 45, 27,		3, 6,	-0.15f, -0.4f,	100000	, 0, 300, 0, 0, 0);
	/**
	 * Scale is globalScale * 0.5f, scaleMin/Max are 0 and 0.2, and 3 to 5 particles are used.
	 * snowflakeSparse on the next line keeps the angle, scale and tint values but spawns every 0.3
	 * to 0.9 with 2 to 3 particles.
	 */
	public static ParticlePreset snowflakeSmall = new ParticlePreset("particle_snowflake_2",	globalScale * 0.5f, 1,		320, 320,		"particle", "none",	false, false, false,		"Burst", 0.05f, 0.15f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0.2f,		3, 5,		5, 20,	"Direction", 0, 360,		0, 180,		-82.5f, 82.5f,	0, 360,		false, 2, 4,	0.5f, 1,		0.2f,		10, 20, 10,		5, 2,	0, 1,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset snowflakeSparse = new ParticlePreset("particle_snowflake_2",	globalScale * 0.5f, 1,		200, 200,		"particle", "none",	false, false, false,		"Burst", 0.3f, 0.9f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0.2f,		2, 3,		5, 20,	"Direction", 0, 360,		0, 180,		-82.5f, 82.5f,	0, 360,		false, 2, 4,	0.4f, 0.7f,		0.2f,		10, 20, 10,		5, 2,	0, 1,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset shadowDeformed = new ParticlePreset("particle_shadow_deformed",	globalScale * 1, 2,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.05f, 0.05f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, 0,		1, 1,		2, 10,	"Direction", 0, 360,		0, 180,		-82.5f, 82.5f,	0, 360,		false, 1.5f, 2.5f,	1, 1.5f,		0f,		10, 20, 10,		5, 2,	-0.3f, -0.5f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset regenerate = new ParticlePreset("particle_regenerate",	globalScale * 1, 1,		250, 220,		"particle", "none",	false, false, true,		"Burst", 0.015f, 0.05f, 0, 0,		0, 0,		"NonAligned", -110, -70,		0, 0,		0, -0.3f,		1, 3,		5, 20,	"Direction", 0, 360,		0, 180,		-82.5f, 82.5f,	0, 360,		false, 2, 4,	0.15f, 0.4f,		0.2f,		10, 20, 10,		5, 2,	0, 0.6f,	100000	, 0, 300, 0, 0, 0);
	public static ParticlePreset astralEnergy = new ParticlePreset("particle_astral_energy2",	globalScale * 1, 1,		450, 450,		"particle", "center",	false, true, true,		"Burst", 0.05f, 0.1f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, 0,		0, 0,		10, 20,		50, 140,	"Destination", 0, 65,		0, 0,		-45, 45,	-90, -90,		true, 0.5f, 1,	0.1f, 0.5f,		0f,		20, 20, 20,		6, 3,	0, 0,	100000	, 0, 300, 0.7f, 1.2f,	0);
	public static ParticlePreset fireTiny = new ParticlePreset("particle_fire",	globalScale * 0.6f, 1.3f,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.001f, 0.002f, 0, 0,		0, 0,		"NonAligned", 0, 360,		50, 80,		0, 0,		2, 4,		3, 15,	"Direction", 0, 360,		0, 360,		-45, 45,	0, 360,		true, 0.5f, 1.1f,	0.7f, 2,		0f,		20, 20, 20,		20, 20,	-0.7f, -0.2f,	100000	, 0, 300, 0.7f, 1.2f,	0);
	public static ParticlePreset fireBurst = new ParticlePreset("particle_fire",	globalScale * 0.8f, 1,		0, 0,		"particle", "none",	false, false, true,		"Burst", 0.1f, 0.1f, 0, 0,		0, 0,		"Aligned", 0, 360,		-750, -900,		0, 0,		50, 60,		100, 400,	"Direction", 0, 360,		0, 360,		-10, 10,	0, 360,		true, 0.6f, 1.4f,	0.8f, 1.2f,		0f,		20, 20, 20,		20, 20,	-1, 1.6f,	20		, 0, 300, 0, 0, 0);
	/**
	 * lifetime is 4.7, spinMin/Max are 0 and -100, scaleMin/Max are 0 and 3, and 2 particles move
	 * at speed 15 to 30. In the trailing values, lifeFadeIn is -100000, lifeFadeOut is 50, drag is
	 * 300, turbulence is 0 and wobble is 1.2.
	 */
	public static ParticlePreset blood = new ParticlePreset("particle_blood",	globalScale * 1.5f, 4.7f,		0, 0,		"particle", "none",	false, false, false,		"Burst", 0.05f, 0.1f, 0, 0,		0, 0,		"Aligned", 0, 360,		0, -100,		0, 3,		2, 2,		15, 30,	"Direction", 0, 360,		-135, -45,		-25, 25,	0, 360,		false, 3, 3,	0.2f, 0.8f,		0f,		30, 20, 15,		8, 2,	0, 0,	-100000	, 50, 300, 0, 1.2f, 0);
	/**
	 * This uses the lavaball layout with scale 1.2f, lifetime 40, rollMin/Max 60, alphaMin/Max 80
	 * and alphaFadeIn/Out 0.3.
	 */
	public static ParticlePreset frozenOrb = new ParticlePreset("particle_frozenorb",	globalScale * 1.2f, 40,		0, 0,		"particle", "none",	true, false, false,		"Burst", 0.4f, 0.5f, 0.1f, 0.1f,		500, 500,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 1,		0, 0,	"Destination", 0, 360,		0, 360,		60, 60,	0, 0,	false, 80, 80,	0.3f, 0.3f,		0,		20, 20, 20,		20, 20,	0, 0,	0.001f, 0,	300, 0.7f, 1.2f,	0);
	public static ParticlePreset iceshardLong = new ParticlePreset("particle_iceshard"	,globalScale * 1.3f, 3.2f,	135, 135,	"particle", "center", false, true, true, "Burst",		0.003f, 0.06f,	0, 0, 0, 0, "Aligned", 0,360, 0, 0,	0, 0,	4,6,	30,100,	"Destination", -85,-89, 0,0,	-45,45, -90,-90, true, 1.7f,2.2f,	0.05f, 0.3f,	0f,	45, 30, 20,	10,5, 0,0, 100000, 0,300, 0.7f,1.2f, 0);
	/**
	 * mirrorSmall at the end of the list is the same call with only effectName changed. Both pass
	 * lifetime 14, pitch fixed at 0, alphaMin/Max 500 and alphaFadeIn/Out 1.
	 */
	public static ParticlePreset frozen = new ParticlePreset("particle_frozen",	globalScale * 1, 14,		0, 0,		"particle", "none",	true, false, true,		"Burst", 0.4f, 0.5f, 0.1f, 0.1f,		500, 500,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 1,		0, 0,	"Destination", 0, 360,		0, 0,		0, 0,	0, 0,	false, 500, 500,	1, 1,		0,		20, 20, 20,		20, 20,	0, 0,	0.001f, 0,	300, 0.7f, 1.2f,	0);
	public static ParticlePreset parasite = new ParticlePreset("particle_parasite2",	globalScale * 1, 10,		160, 160,		"particle", "center",	false, false, true,		"Burst", 0.5f, 0.5f, 0.3f, 0.5f,		0.3f, 0.7f,		"Destination", 0, 360,		150, 150,		0, 0,		80, 90,		20, 20,	"Direction", 0, 360,		0, 360,		0, 0,	-90, -90,		true, 10, 14,	4, 6,		0f,		20, 20, 20,		20, 20,	0, 0,	0, 0		, 300, 0, 0, 0);
	/**
	 * gravity is 0.6. The trailing values bind as five tints of 20, then lifeMin/Max -0.5 and 0,
	 * lifeFadeIn 0, lifeFadeOut 0.75 and drag 300. spinMin/Max are 300, 5 to 10 particles move at
	 * speed 20 to 50, and yaw is fixed at -90.
	 */
	public static ParticlePreset parasiteArea = new ParticlePreset("particle_parasite2",	globalScale * 1, 5,		500, 500,		"particle", "center_DESTINATIONAREAX:10:_DESTINATIONAREAY:10:",	true, true, true,		"Burst", 0.01f, 0.02f, 0, 0,		0, 0,		"Destination", 0, 360,		300, 300,		0, 0,		5, 10,		20, 50,	"Direction", 0, 360,		0, 360,		0, 0,	-90, -90,		true, 2.5f, 2.5f,	4, 6,		0.6f,		20, 20, 20,		20, 20,	-0.5f, 0,	0, 0.75f		, 300, 0, 0, 0);
	public static ParticlePreset mirrorSmall = new ParticlePreset("particle_mirror_small_dim2",	globalScale * 1, 14,		0, 0,		"particle", "none",	true, false, true,		"Burst", 0.4f, 0.5f, 0.1f, 0.1f,		500, 500,		"Aligned", 0, 360,		0, 0,		0, 0,		1, 1,		0, 0,	"Destination", 0, 360,		0, 0,		0, 0,	0, 0,	false, 500, 500,	1, 1,		0,		20, 20, 20,		20, 20,	0, 0,	0.001f, 0,	300, 0.7f, 1.2f,	0);

	/**
	 * This is a texture name. Several presets share one name, for example "particle_fire" and
	 * "particle_iceshard", and differ only in their numbers.
	 */
	public String effectName;
	/**
	 * This is already multiplied by globalScale inside the preset's declaration, so the stored
	 * value is final at class load. For example, fireDarkMid stores 1f * 1.2f = 1.2f.
	 */
	public float scale;
	public float lifetime;
	/**
	 * Values across the presets run from 0 to 1000, and width and height may differ or be 0;
	 * smokeBlack uses 180 by 50.
	 */
	public int textureWidth;
	public int textureHeight;
	/**
	 * The presets pass "particle", "interval" or "burst" here.
	 */
	public String particleType;
	/**
	 * The presets pass "none", "center" or a colon-separated token string such as "_XY:400:0:";
	 * the constructor stores it without parsing.
	 */
	public String attachment;
	public boolean fadeOut;
	public boolean randomRotation;
	public boolean collidable;
	/**
	 * Every preset passes "Burst" here except debuffBurst and debuffSlow, which pass "Continuous".
	 */
	public String emissionMode;
	public float spawnIntervalMin;
	public float spawnIntervalMax;
	public float offsetMin;
	public float offsetMax;
	public float velocityMin;
	public float velocityMax;
	/**
	 * The presets pass "Aligned", "NonAligned", "Destination", "DestinationX" or "DestinationY"
	 * here.
	 */
	public String alignment;
	public float angleMin;
	public float angleMax;
	public float spinMin;
	public float spinMax;
	public float scaleMin;
	public float scaleMax;
	/**
	 * This pair is the only int range, so a preset must pass whole numbers here; a float literal
	 * such as 0.5f would not compile. Every other Min/Max pair is float and accepts int literals
	 * by widening.
	 */
	public int particleCountMin;
	public int particleCountMax;
	public float speedMin;
	public float speedMax;
	/**
	 * The presets pass "Direction", "Destination" or "Orientation" here.
	 */
	public String spawnShape;
	public float emitAngleMin;
	public float emitAngleMax;
	public float pitchMin;
	public float pitchMax;
	public float rollMin;
	public float rollMax;
	public float yawMin;
	public float yawMax;
	/**
	 * This flag is separate from the float gravity field below, and the constructor sets each from
	 * its own argument.
	 */
	public boolean hasGravity;
	public float alphaMin;
	public float alphaMax;
	public float alphaFadeIn;
	public float alphaFadeOut;
	/**
	 * Most presets pass 0 here; nonzero values include 0.15 for twirlTeal and 0.8 for debuffBurst.
	 */
	public float gravity;
	public float tintMin;
	public float tintMax;
	public float tintAlphaMin;
	public float tintAlphaMax;
	public float tintFade;
	public float lifeMin;
	public float lifeMax;
	/**
	 * Values across the presets span -100000 to 100000.
	 */
	public float lifeFadeIn;
	public float lifeFadeOut;
	/**
	 * Most presets pass 300 here, and some pass 200 or 3000.
	 */
	public float drag;
	public float turbulence;
	public float wobble;
	public float shimmer;

	/**
	 * Takes all 56 settings by position only, so two adjacent arguments of the same type, such as
	 * alphaFadeIn and alphaFadeOut, can be swapped without any compile error. Null strings and Min
	 * values above their Max are stored unchanged.
	 */
	public ParticlePreset (String effectName, float scale, float lifetime, int textureWidth, int textureHeight, 
			String particleType,
			String attachment,
			boolean fadeOut,
			boolean randomRotation,
			boolean collidable,
			String emissionMode,
			float spawnIntervalMin,
			float spawnIntervalMax,
			float offsetMin,
			float offsetMax,
			float velocityMin,
			float velocityMax,
			String alignment, 
			float angleMin, 
			float angleMax, 
			float spinMin, 
			float spinMax, 
			float scaleMin, 
			float scaleMax, 
			int particleCountMin, 
			int particleCountMax, 
			float speedMin, 
			float speedMax, 
			String spawnShape, 
			float emitAngleMin, 
			float emitAngleMax, 
			float pitchMin, 
			float pitchMax, 
			float rollMin, 
			float rollMax, 
			float yawMin, 
			float yawMax, 
			boolean hasGravity, 
			float alphaMin,
			float alphaMax,
			float alphaFadeIn,
			float alphaFadeOut,
			float gravity,
			float tintMin,
			float tintMax,
			float tintAlphaMin,
			float tintAlphaMax,
			float tintFade,
			float lifeMin,
			float lifeMax,
			float lifeFadeIn,
			float lifeFadeOut,
			float drag,
			float turbulence,
			float wobble,
			float shimmer
			
			
	) {
		
			// Each assignment copies one parameter into the field of the same name, in declaration
			// order. The this prefix is needed because every parameter shadows its field, and
			// without it the parameter would be assigned to itself.
			this.effectName = effectName;
			this.scale = scale;
			this.lifetime = lifetime;
			this.textureWidth = textureWidth;
			this.textureHeight = textureHeight;
			this.particleType = particleType;
			this.attachment = attachment;
			this.fadeOut = fadeOut;
			this.randomRotation = randomRotation;
			this.collidable = collidable;
			this.emissionMode = emissionMode;
			this.spawnIntervalMin = spawnIntervalMin;
			this.spawnIntervalMax = spawnIntervalMax;
			this.offsetMin = offsetMin;
			this.offsetMax = offsetMax;
			this.velocityMin = velocityMin;
			this.velocityMax = velocityMax;
			this.alignment = alignment;
			this.angleMin = angleMin;
			this.angleMax = angleMax;
			this.spinMin = spinMin;
			this.spinMax = spinMax;
			this.scaleMin = scaleMin;
			this.scaleMax = scaleMax;
			// These two int parameters are the only int range in the list and keep the caller's
			// whole numbers exactly.
			this.particleCountMin = particleCountMin;
			this.particleCountMax = particleCountMax;
			this.speedMin = speedMin;
			this.speedMax = speedMax;
			this.spawnShape = spawnShape;
			this.emitAngleMin = emitAngleMin;
			this.emitAngleMax = emitAngleMax;
			this.pitchMin = pitchMin;
			this.pitchMax = pitchMax;
			this.rollMin = rollMin;
			this.rollMax = rollMax;
			this.yawMin = yawMin;
			this.yawMax = yawMax;
			this.hasGravity = hasGravity;
			this.alphaMin = alphaMin;
			this.alphaMax = alphaMax;
			this.alphaFadeIn = alphaFadeIn;
			this.alphaFadeOut = alphaFadeOut;
			this.gravity = gravity;
			this.tintMin = tintMin;
			this.tintMax = tintMax;
			this.tintAlphaMin = tintAlphaMin;
			this.tintAlphaMax = tintAlphaMax;
			this.tintFade = tintFade;
			this.lifeMin = lifeMin;
			this.lifeMax = lifeMax;
			this.lifeFadeIn = lifeFadeIn;
			this.lifeFadeOut = lifeFadeOut;
			this.drag = drag;
			this.turbulence = turbulence;
			this.wobble = wobble;
			// shimmer is the last positional argument, and every preset passes 0 for it.
			this.shimmer = shimmer;
			
			
		
	}
}
