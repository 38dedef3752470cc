/**
 * A multiple-choice script step: a hint and option labels. Option i jumps to the frame of
 * branches whose id is options[i].
 */
public final class ChoiceEvent extends Slot {

	String hint;
	String[] labels;
	Sequence branches;
	int[] options;

	ChoiceEvent(int kind, String hint, String[] labels, Sequence branches, int[] options) {
		super(kind);
		this.hint = hint;
		this.labels = labels;
		this.branches = branches;
		this.options = options;
	}
}
