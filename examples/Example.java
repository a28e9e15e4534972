/*
 * Shows one use of each of five library parts as a caller would: a general map, a map keyed by
 * int, a map that looks up both ways, splitting a command line into arguments, and an Intern that
 * hands out one shared copy for equal values. Each step prints its result, so the output can be
 * checked by eye.
 */
import com.solvatro.util.ClosedHashMap;
import com.solvatro.util.IntKeyedMap;
import com.solvatro.util.IntTwoWayMap;
import com.solvatro.util.Intern;
import com.solvatro.util.Internable;
import com.solvatro.util.StandardUtils;

import java.lang.ref.Reference;
import java.util.Arrays;

/** Uses the library as a caller would; run after the build. */
public class Example {
  /** A small value that an Intern can share. */
  static final class Colour implements Internable<Colour> {
    final String name;

    Colour(final String name) {
      this.name = name;
    }

    /**
     * The hash is taken from name alone, which is also all that internEquals compares, so two
     * Colours that are equal for the Intern always hash the same.
     */
    public int internHashCode() {
      return name.hashCode();
    }

    public boolean internEquals(final Colour other) {
      return name.equals(other.name);
    }

    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }

    public void setReference(final Reference ref) {
    }
  }

  public static void main(final String[] args) {
    ClosedHashMap<String, Integer> ages = new ClosedHashMap<>();
    ages.put("ada", 36);
    ages.put("alan", 41);
    System.out.println("ClosedHashMap: ada=" + ages.get("ada") + ", size "
        + ages.size());

    IntKeyedMap<String> days = new IntKeyedMap<>();
    days.put(1, "Monday");
    days.put(7, "Sunday");
    System.out.println("IntKeyedMap: 7=" + days.get(7));

    IntTwoWayMap<String> ids = new IntTwoWayMap<>(8);
    ids.put(42, "answer");
    System.out.println("IntTwoWayMap: 42=" + ids.get(42) + ", answer="
        + ids.get("answer"));

    // The input has words with spaces inside single quotes and inside double quotes, so the
    // printed array shows how each kind of quoting is split.
    String[] parts = StandardUtils.splitArgs("cp 'my file' \"other dir\"");
    System.out.println("splitArgs: " + Arrays.toString(parts));

    Intern<Colour> colours = new Intern<>();
    // The two red Colours are separate objects, so "same shared copy true" can only print if the
    // second internWeak call returns the copy stored by the first.
    Colour first = colours.internWeak(new Colour("red"));
    Colour second = colours.internWeak(new Colour("red"));
    System.out.println("Intern: same shared copy " + (first == second));
  }
}
