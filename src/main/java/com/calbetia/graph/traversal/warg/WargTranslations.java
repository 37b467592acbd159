/*
 * Turns warg text into a StructuredQuery and back, and parses output-only lines against an
 * existing tree. A Parser walks the text with a single position index and gathers the source,
 * steps, definitions and outputs in its fields. It records each error with its line and column
 * instead of stopping, so one run can report several bad statements. query() then checks that
 * every step follows a known step and throws WargSyntaxException carrying all the errors; writing
 * is done by WargWriter.
 */
package com.calbetia.graph.traversal.warg;

import com.calbetia.graph.thrift.Filter;
import com.calbetia.graph.thrift.FilterOperator;
import com.calbetia.graph.thrift.Permission;
import com.calbetia.graph.thrift.PropertyValueFilter;
import com.calbetia.graph.thrift.StepReference;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.thrift.TraversalSource;
import com.calbetia.graph.thrift.TraversalStep;
import com.calbetia.graph.thrift.Value;
import com.calbetia.graph.traversal.Linkage;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Warg is the text form of a structured query. Statements end with ';' or a line end:
 * <pre>
 *   Doc(d)                         source: a vertex type, "@me", or an id list ["a", "b"], and its name
 *                                  (without a name, a source is named by its text, or "start")
 *   Doc(d)&gt;owns:Person(p)          a source or a named step may go on with steps
 *   (d)&lt;?owns|edits:Person(p){f}   a step: direction, '?' if optional, edge label (alternatives joined
 *                                  by '|'), ':' vertex type, step name, and filters in braces
 *   |name=&gt;a:T&gt;b:U               a definition: a named path that steps use as their edge label
 *   "p"."email" "Email" :R -- tag ["x"] | other
 *   p.email,firstName :C           outputs, with an optional permission and annotations
 * </pre>
 * A filter is {property OP "value"}, {OP ("step")}, a path it reaches {&gt;a:T} or does not reach
 * {!&gt;a:T}; OP is one of = != ^ !^ &lt; &gt; ~ ~= as WargWriter writes them. The value of &lt; and &gt;
 * is a number; any other value is a string.
 */
public class WargTranslations {

	public static StructuredQuery parseWarg(String warg) throws WargSyntaxException {
		return new Parser(warg).query();
	}

	public static String writeWarg(StructuredQuery sq) {
		return WargWriter.writeWarg(sq);
	}

	public static Report toReport(String warg) throws Exception {
		return new Report(parseWarg(warg));
	}

	/**
	 * Parses lines that hold only outputs, each of a step of the tree's query.
	 */
	public static List<TraversalOutput> parseOutputLines(Tree tree, String lines) throws WargSyntaxException {
		// In outputs-only mode every statement is read as an output, so no source or steps are
		// collected and query() is not used.
		Parser p = new Parser(lines);
		p.outputsOnly = true;
		p.statements();
		for (TraversalOutput to : p.outputs) {
			if (!tree.getStep(to.stepLabel).isPresent()) {
				p.error(0, "output of unknown step " + to.stepLabel);
			}
		}
		p.check();
		return p.outputs;
	}

	static class Parser {
		/**
		 * Operators are tried in list order with startsWith, so a two-character operator must come
		 * before any one-character operator that is its prefix, as "~=" comes before "~". The two
		 * lists pair by index and must keep the same length and order.
		 */
		static final List<String> OPERATORS = Arrays.asList("~=", "!=", "!^", "=", "^", "~", "<", ">");
		static final List<FilterOperator> OPERATOR_VALUES = Arrays.asList(FilterOperator.REGEX, FilterOperator.NOT_EQUALS,
				FilterOperator.NOT_EXISTS, FilterOperator.EQUALS, FilterOperator.EXISTS, FilterOperator.CONTAINS,
				FilterOperator.GREATER, FilterOperator.LESS);

		final String text;
		int pos;
		/**
		 * Counter for the names of unnamed steps. Top-level chains, definitions and filter paths
		 * share it, so the first unnamed step anywhere is "$1" and the next is "$2".
		 */
		int generated;
		boolean outputsOnly;
		final List<Map<String, Object>> errors = new ArrayList<>();
		String sourceName;
		TraversalSource source;
		final Map<String, TraversalStep> steps = new LinkedHashMap<>();
		/**
		 * Text offset of each top-level step, used to place the "follows unknown step" error.
		 */
		final Map<String, Integer> stepPositions = new HashMap<>();
		final Map<String, StructuredQuery> definitions = new LinkedHashMap<>();
		final List<TraversalOutput> outputs = new ArrayList<>();

		Parser(String text) {
			this.text = text == null ? "" : text;
		}

		StructuredQuery query() throws WargSyntaxException {
			statements();
			// Reported only when nothing else failed, so a source statement that failed to parse
			// yields one error, not two.
			if (source == null && errors.isEmpty()) {
				error(0, "no source statement");
			}
			// Checked after all statements, so a step may come before the statement that names its
			// predecessor: "(p)>knows:Person(q)" placed ahead of "Doc(d)>owns:Person(p)" passes.
			steps.forEach((name, step) -> {
				if (!step.sourceStep.equals(sourceName) && !steps.containsKey(step.sourceStep)) {
					error(stepPositions.get(name), "step " + name + " follows unknown step " + step.sourceStep);
				}
			});
			check();
			StructuredQuery sq = new StructuredQuery(sourceName, source, steps, outputs);
			if (!definitions.isEmpty()) {
				sq.setDefinitions(definitions);
			}
			return sq;
		}

		void check() throws WargSyntaxException {
			if (!errors.isEmpty()) {
				throw new WargSyntaxException(errors);
			}
		}

		void statements() {
			while (true) {
				// Blank lines, spaces and stray semicolons between statements are skipped.
				skip(" \t\r\n;");
				if (pos >= text.length()) {
					return;
				}
				int start = pos;
				try {
					statement();
					skip(" \t\r");
					if (pos < text.length() && text.charAt(pos) != ';' && text.charAt(pos) != '\n') {
						throw new IllegalStateException("expected ';' but found '" + text.charAt(pos) + "'");
					}
				} catch (IllegalStateException e) {
					// On a parse failure the error goes at the failing offset, or at the
					// statement's start when the text ran out. The rest of the statement is then
					// skipped, so parsing resumes at the next one.
					error(pos < text.length() ? pos : start, e.getMessage());
					while (pos < text.length() && text.charAt(pos) != ';' && text.charAt(pos) != '\n') {
						pos++;
					}
				}
			}
		}

		void statement() {
			// Dispatches on the first character: a quote begins a quoted output, '|' a definition,
			// '(' steps from an already named step, and '[' an id-list source. A word followed by
			// '.' is plain outputs; any other word is a source type or "@me".
			char c = text.charAt(pos);
			if (c == '"') {
				quotedOutput();
				return;
			}
			if (outputsOnly) {
				plainOutputs(identifier());
				return;
			}
			if (c == '|') {
				pos++;
				definition();
			} else if (c == '(') {
				chain(parenthesized(), steps, true);
			} else if (c == '[') {
				source(TraversalSource.ids(idList()), "start");
			} else {
				String word = identifier();
				if (peek() == '.') {
					plainOutputs(word);
				} else {
					source(word.equals("@me") ? TraversalSource.me(true) : TraversalSource.type(word), word);
				}
			}
		}

		// A source without a name is named by its text ("@me", the type, or "start" for ids).
		void source(TraversalSource ts, String defaultName) {
			if (source != null) {
				throw new IllegalStateException("second source statement");
			}
			source = ts;
			// For example, "Doc" alone is named "Doc", "Doc(d)" is named "d", and an id list
			// without a name is named "start".
			sourceName = peek() == '(' ? parenthesized() : defaultName;
			chain(sourceName, steps, true);
		}

		// Steps that follow one another from the named step; returns the last step's name.
		String chain(String from, Map<String, TraversalStep> into, boolean top) {
			skip(" \t");
			while (peek() == '>' || peek() == '<') {
				int at = pos;
				boolean reversed = text.charAt(pos++) == '<';
				boolean optional = accept('?');
				String label = label();
				String type = accept(':') ? identifier() : null;
				String name = peek() == '(' ? parenthesized() : "$" + (++generated);
				List<Filter> filters = new ArrayList<>();
				while (peek() == '{') {
					filters.add(filter(name));
				}
				// An edge label with alternatives, such as "owns|edits", gets a definition keyed
				// by that whole text, built from the split names with the step's type and
				// direction.
				if (label.contains("|")) {
					definitions.put(label, Linkage.simpleAlternatives(Arrays.asList(label.split("\\|")), type, reversed));
				}
				// Names must be unique within the map being filled; a repeat throws, and the
				// statement is reported as one error.
				if (into.containsKey(name)) {
					throw new IllegalStateException("step " + name + " is named twice");
				}
				into.put(name, new TraversalStep(label, reversed, from, type, filters, optional));
				if (top) {
					stepPositions.put(name, at);
				}
				from = name;
				skip(" \t");
			}
			return from;
		}

		void definition() {
			String name = identifier();
			expect('=');
			// A repeated definition name reuses the same query, so its steps are added beside the
			// earlier ones and it gains a second output.
			StructuredQuery def = definitions.computeIfAbsent(name,
					n -> new StructuredQuery("start", TraversalSource.chain(new ArrayList<>()), new LinkedHashMap<>(), new ArrayList<>()));
			String end = chain(def.sourceName, def.steps, false);
			if (end.equals(def.sourceName)) {
				throw new IllegalStateException("definition " + name + " has no steps");
			}
			// The definition yields its last step's id. "|x=>a:T>b:U", with no earlier unnamed
			// steps, makes steps "$1" and "$2" and the output "$2" "@id" named "$2.@id".
			def.outputs.add(new TraversalOutput(end, "@id", end + ".@id"));
		}

		Filter filter(String stepName) {
			expect('{');
			skip(" \t");
			Filter f;
			int at = pos;
			// An operator followed by '(' makes a step reference such as {!=("d")}. Otherwise the
			// position is rewound, because a leading '<' or '>' also matches the operator table
			// but begins a path instead.
			FilterOperator op = operator();
			skip(" \t");
			if (op != null && peek() == '(') {
				f = Filter.reference(new StepReference(parenthesized(), op));
			} else {
				pos = at;
				boolean negated = peek() == '!' && pos + 1 < text.length() && "<>".indexOf(text.charAt(pos + 1)) >= 0;
				if (negated || peek() == '<' || peek() == '>') {
					pos += negated ? 1 : 0;
					// The path is a query whose source name is the filtered step's name; its steps
					// are not top-level, so no position is recorded for them.
					StructuredQuery path = new StructuredQuery(stepName, TraversalSource.chain(new ArrayList<>()),
							new LinkedHashMap<>(), new ArrayList<>());
					chain(stepName, path.steps, false);
					f = negated ? Filter.doesNotReach(path) : Filter.reaches(path);
				} else {
					String property = peek() == '"' ? quoted() : identifier();
					skip(" \t");
					op = operator();
					if (op == null) {
						throw new IllegalStateException("expected a filter operator");
					}
					skip(" \t");
					// Without a quoted target the value is the empty string, as in {email ^}.
					String target = peek() == '"' ? quoted() : "";
					f = Filter.property(new PropertyValueFilter(property, op, targetValue(op, target)));
				}
			}
			skip(" \t");
			expect('}');
			return f;
		}

		// The text of a filter's target: a number for the ordering operators, else a string.
		static Value targetValue(FilterOperator op, String target) {
			// Ordering targets are tried as a whole number, then as a decimal: "3" becomes integer
			// 3, "2.5" becomes number 2.5, and "abc" or an empty target stays a string.
			if (op == FilterOperator.GREATER || op == FilterOperator.LESS) {
				try {
					return Value.integer(Long.parseLong(target));
				} catch (NumberFormatException notWhole) {
					try {
						return Value.number(Double.parseDouble(target));
					} catch (NumberFormatException notNumber) {
						// compared as no number at all
					}
				}
			}
			return Value.str(target);
		}

		FilterOperator operator() {
			for (int i = 0; i < OPERATORS.size(); i++) {
				if (text.startsWith(OPERATORS.get(i), pos)) {
					pos += OPERATORS.get(i).length();
					return OPERATOR_VALUES.get(i);
				}
			}
			return null;
		}

		void quotedOutput() {
			// A quoted output is three quoted strings, step, property and column name, as in
			// "p"."email" "Email".
			String step = quoted();
			expect('.');
			String property = quoted();
			skip(" \t");
			TraversalOutput to = new TraversalOutput(step, property, quoted());
			outputs.add(decorated(to));
		}

		void plainOutputs(String step) {
			expect('.');
			List<TraversalOutput> added = new ArrayList<>();
			do {
				String property = identifier();
				added.add(new TraversalOutput(step, property, step + "." + property));
			} while (accept(','));
			// Decorations follow the whole list, and the position is rewound before each output,
			// so every output parses the same permission and annotations into its own lists.
			// "p.email,firstName :C" gives two outputs, both with permission CREATE.
			int end = pos;
			for (TraversalOutput to : added) {
				pos = end;
				outputs.add(decorated(to));
			}
		}

		// An output's optional permission and annotations.
		TraversalOutput decorated(TraversalOutput to) {
			skip(" \t");
			if (accept(':')) {
				String p = identifier();
				// The length check matters because indexOf also finds multi-letter substrings:
				// "RW" would give index 0.
				int i = "RWCAX".indexOf(p);
				if (p.length() != 1 || i < 0) {
					throw new IllegalStateException("unknown permission " + p);
				}
				to.setPermission(new Permission[]{Permission.READ, Permission.EDIT, Permission.CREATE, Permission.ADMIN,
						Permission.NO_ACCESS}[i]);
				skip(" \t");
			}
			// Annotations follow "--" and are separated by '|'; a name may carry a bracketed list
			// of strings, as in -- tag ["x"] | other.
			if (text.startsWith("--", pos)) {
				pos += 2;
				do {
					skip(" \t");
					String name = identifier();
					to.annotations.add(name);
					skip(" \t");
					if (peek() == '[') {
						List<Value> values = new ArrayList<>();
						idList().forEach(v -> values.add(Value.str(v)));
						to.annotationValues.put(name, values);
						skip(" \t");
					}
				} while (accept('|'));
			}
			return to;
		}

		List<String> idList() {
			expect('[');
			List<String> ids = new ArrayList<>();
			skip(" \t");
			// Accepts an empty list and a trailing comma; values must be quoted.
			while (peek() == '"') {
				ids.add(quoted());
				skip(" \t");
				if (!accept(',')) {
					break;
				}
				skip(" \t");
			}
			expect(']');
			return ids;
		}

		String label() {
			String label = identifier();
			while (accept('|')) {
				label += "|" + identifier();
			}
			return label;
		}

		String parenthesized() {
			expect('(');
			String name = peek() == '"' ? quoted() : identifier();
			expect(')');
			return name;
		}

		String quoted() {
			expect('"');
			// There are no escapes: the string ends at the next double quote, so a quote cannot
			// occur inside one.
			int end = text.indexOf('"', pos);
			if (end < 0) {
				throw new IllegalStateException("unterminated string");
			}
			String s = text.substring(pos, end);
			pos = end + 1;
			return s;
		}

		String identifier() {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_@$*#-".indexOf(text.charAt(pos)) >= 0)) {
				pos++;
			}
			if (start == pos) {
				throw new IllegalStateException(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end");
			}
			return text.substring(start, pos);
		}

		char peek() {
			return pos < text.length() ? text.charAt(pos) : '\0';
		}

		boolean accept(char c) {
			if (peek() == c) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!accept(c)) {
				throw new IllegalStateException("expected '" + c + "'" + (pos < text.length() ? " but found '" + text.charAt(pos) + "'" : ""));
			}
		}

		void skip(String chars) {
			while (pos < text.length() && chars.indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
		}

		void error(int at, String message) {
			int line = 1;
			int column = 1;
			for (int i = 0; i < at && i < text.length(); i++) {
				column = text.charAt(i) == '\n' ? 1 : column + 1;
				line += text.charAt(i) == '\n' ? 1 : 0;
			}
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("line", line);
			e.put("column", column);
			e.put("message", message);
			errors.add(e);
		}
	}
}
