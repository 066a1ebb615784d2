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
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
    }

    @Test
    public void holdingRightMovesAndReleasingStops()
    {
        int x = hero().posX;
        game.keyPressed(code(Canvas.RIGHT));
        steps(5);
        assertTrue(hero().posX > x);
        game.keyReleased(code(Canvas.RIGHT));
        steps(2);
        int stopped = hero().posX;
        steps(3);
        assertEquals(stopped, hero().posX);
    }
}
