package ice.pilots.html4.awt;

import java.awt.TextArea;

/** Skeleton: filled by the forms issue. */
class FormTextArea extends TextArea {
}
