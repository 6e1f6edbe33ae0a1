// Stand-in for Play services Task: compile-only, never reached by the app.
package i0;

public class m_2 {
}
