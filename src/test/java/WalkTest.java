/*
 * Covers the walking side of a new game: it starts in PLAY on map 0 with hero sprite 12 drawn at
 * 60, 200, it moves and stops under held keys, a wall, the top bound and a crate stop it, and the
 * camera follows it. The walk helper holds a key for a number of frames, then releases it and runs
 * one more frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class WalkTest extends GameTest
{
    @Before
    public void start()
    {
        newGame();
    }

    @Test
    public void newGameLoadsTheTownWithTheHeroDrawn()
    {
        assertEquals(Game.PLAY, game.screen);
        assertEquals(0, Game.currentMap);
        assertNotNull(hero());
        assertEquals(12, hero().spriteId);
        assertEquals(60, hero().posX);
        assertEquals(200, hero().baseY);
        // The world is painted into an off-screen 240 by 320 image so that single pixels can be
        // read.
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        // the hero's blue body stands above his ground point
        int[] pixel = new int[1];
        // Reads the pixel 15 above the hero's ground point (200 - 185), with the camera offset
        // taken off to get screen coordinates.
        screen.getRGB(pixel, 0, 1, 60 - Game.cameraX(), 185 - Game.cameraY(), 1, 1);
        assertTrue((pixel[0] & 0xff) > (pixel[0] >> 16 & 0xff) + 60);
    }

    @Test
    public void holdingRightMovesAndReleasingStops()
    {
        int x = hero().posX;
        game.keyPressed(code(Canvas.RIGHT));
        steps(5);
        assertTrue(hero().posX > x);
        game.keyReleased(code(Canvas.RIGHT));
        // Two frames let the hero settle after the release, and three more must not move him.
        steps(2);
        int stopped = hero().posX;
        steps(3);
        assertEquals(stopped, hero().posX);
    }

    private static void walk(int action, int frames)
    {
        game.keyPressed(code(action));
        steps(frames);
        game.keyReleased(code(action));
        steps(1);
    }

    @Test
    public void wallsBoundsAndTheCrateHoldTheHero()
    {
        // the wall block covers x 432 to 479 at ground lines 120 to 191
        place(400, 180);
        walk(Canvas.RIGHT, 20);
        // The hero starts at 400 and must end past it but short of the wall's left edge at 432.
        assertTrue(hero().posX < 432 && hero().posX > 400);
        // the top bound is 130
        place(60, 200);
        walk(Canvas.UP, 40);
        assertTrue(hero().baseY >= 130 && hero().baseY < 140);
        // the crate (solid sprite 14) stands at 220, 250
        place(180, 252);
        walk(Canvas.RIGHT, 20);
        assertTrue(hero().posX < 220 && hero().posX > 180);
    }

    @Test
    public void theCameraFollowsTheHero()
    {
        int camera = Game.cameraX();
        walk(Canvas.RIGHT, 30);
        assertTrue(Game.cameraX() > camera);
        // The camera keeps the hero near mid-view, within 16 of posX minus half the view width.
        assertEquals(hero().posX - Game.viewWidth() / 2, Game.cameraX(), 16);
    }
}
