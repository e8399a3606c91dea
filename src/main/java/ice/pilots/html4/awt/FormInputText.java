package ice.pilots.html4.awt;

import java.awt.TextField;

/** Skeleton: filled by the forms issue. */
class FormInputText extends TextField {
}
