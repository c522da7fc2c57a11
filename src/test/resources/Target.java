/**
 * The program that the launch tests debug: it stops twice on the line marked "stop".
 */
public class Target {

	String name = "target";
	Node first = new Node("a", new Node("b", null));

	static class Node {
		String label;
		Node next;

		Node(String label, Node next) {
			this.label = label;
			this.next = next;
		}
	}

	public static void main(String[] args) {
		Target target = new Target();
		Object nothing = null;
		// Two rounds give the two stops. "nothing" stays null so the dumps show that null values
		// are skipped.
		for (int round = 1; round <= 2; round++) {
			target.stop(round, nothing); // call
		}
	}

	void stop(int round, Object nothing) {
		String text = "hello";
		System.out.println(text + round); // stop
	}
}
