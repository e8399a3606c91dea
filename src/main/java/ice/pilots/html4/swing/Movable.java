package ice.pilots.html4.swing;

/** A Swing form control that follows its box, as the AWT view moves its controls. */
interface Movable extends ice.pilots.html4.awt.Movable {
}
