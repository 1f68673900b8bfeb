/*
 * Stand-in for the native game engine's event listener interface
 * (eldetia.game.conch.ILayaEventListener): the events the app listens to.
 */
package eldetia.game.conch;

public interface ILayaEventListener {
    void showAssistantTouch(boolean show);

    void ExitGame();

    void destory();
}
