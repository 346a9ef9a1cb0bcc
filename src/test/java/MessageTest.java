import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The message zones of map 0, in this order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.play();
    }

    static boolean open()
    {
        // Screen flag 0x80 is set while a message panel is open.
        return (GameScreen.screenFlags & 0x80) != 0;
    }

    /** Presses fire until the dialog reaches the answer row of its question. */
    static void pageToTheAnswers() throws Exception
    {
        Game.waitFor(() -> {
            Game.press(Game.fire());
            // The answer row is cursor row 1 (bits 8 to 15) on the last page.
            return (Renderer.cursorInfo >> 8 & 255) == 1 && Renderer.pageIndex >= Renderer.pageCount - 1;
        }, 10000);
    }

    /** Pages to the answer row, picks the answer on that side and checks its reply to the end. */
    static void answer(int side, int replyLine, String reply) throws Exception
    {
        pageToTheAnswers();
        Game.press(Game.action(side));
        Game.press(Game.fire());
        // Screen state 34 shows the chosen answer's reply.
        Game.waitFor(() -> Renderer.screenState == 34, 2000);
        assertEquals(replyLine, Renderer.startLine);
        assertEquals(reply, Game.line(replyLine));
        pageToTheEnd();
    }

    /** Presses fire until the dialog closes; returns the presses it took. */
    static int pageToTheEnd() throws Exception
    {
        int[] presses = new int[1];
        Game.waitFor(() -> {
            Game.press(Game.fire());
            presses[0]++;
            return !open();
        }, 10000);
        return presses[0];
    }

    @Test
    public void a_aMessageZoneOpensThePanelFirePagesAndItDoesNotOpenAgain() throws Exception
    {
        Game.holdUntil(Game.action(Canvas.DOWN), MessageTest::open);
        Game.frames(3);
        assertEquals("A sign stands by the road.", Game.line(0));
        int x = Game.heroX(), y = Game.heroY();
        Game.hold(Game.action(Canvas.UP), 4);
        // The hero cannot move while the panel is open.
        assertEquals(y, Game.heroY());
        // More than two presses show that the sign spans several pages.
        assertTrue(pageToTheEnd() > 2);
        Game.hold(Game.action(Canvas.UP), 6);
        assertTrue(Game.heroY() < y);
        // Walking back through the zone does not open it again; message id -1 means no message is
        // open.
        Game.hold(Game.action(Canvas.DOWN), 10);
        assertFalse(open());
        assertEquals(-1, GameScreen.messageId);
        assertEquals(x, Game.heroX());
    }

    @Test
    public void b_theQuestionsFirstAnswerShowsItsReply() throws Exception
    {
        Game.holdUntil(Game.action(Canvas.RIGHT), MessageTest::open);
        Game.frames(3);
        assertEquals("Are you ready", Game.line(5));
        answer(Canvas.LEFT, 3, "Good luck, then.");
    }

    @Test
    public void c_theQuestionsSecondAnswerShowsItsReply() throws Exception
    {
        // A new game: the question has not been asked yet.
        Game.restart();
        Game.play();
        // The hero goes down to y 250, where going down reaches the sign's zone.
        Game.walkTo(Game.heroX(), 250);
        Game.holdUntil(Game.action(Canvas.DOWN), MessageTest::open);
        // The sign is paged through first; its panel would block the hero from reaching the
        // question.
        pageToTheEnd();
        Game.holdUntil(Game.action(Canvas.RIGHT), MessageTest::open);
        answer(Canvas.RIGHT, 4, "Come back when you are.");
    }
}
