/*
 * Turns SQL text into a Scan in two passes: `tokens` splits the text into words, quoted text,
 * numbers and symbols and appends an End marker, then `Parser` walks that vector with a cursor and
 * builds the Scan by recursive descent, with OR binding loosest, then AND, then NOT, then
 * comparisons and parentheses. Every error surfaces as ScanFailure because `parse` runs inside
 * ScanFailure.validate. Column names and literal types are not checked here; Scan.bind checks them
 * against a schema later.
 */
package xstream.data

/**
 * Parses `SELECT * | col, ... [WHERE condition] [LIMIT n] [;]` into a Scan. Conditions: comparisons
 * (= != <> < <= > >=) of a column with a 'string', number or TRUE/FALSE literal, col [NOT] IN (...),
 * col IS [NOT] NULL, AND, OR, NOT and parentheses. Keywords are case-insensitive; a column named like a
 * keyword is written "quoted". Errors throw ScanFailure.
 */
object ItemSql:
  /**
   * The length cap is checked before tokenizing, so text over 65536 characters is rejected without
   * being scanned.
   */
  private val MaxLength = 65536

  def parse(sql: String): Scan = ScanFailure.validate:
    Scans.ensure(sql != null && sql.length <= MaxLength, "sql text is missing or too long")
    Parser(tokens(sql)).query()

  /**
   * `quoted` on Word separates a "quoted" name, which is always a column, from a bare word, which
   * may be a keyword.
   */
  private enum Token:
    case Word(text: String, quoted: Boolean)
    case Text(value: String)
    case Number(text: String)
    case Symbol(text: String)
    case End

  private val Keywords = Set("SELECT", "WHERE", "LIMIT", "AND", "OR", "NOT", "IN", "IS", "NULL", "TRUE", "FALSE")

  /**
   * Builds the whole token vector up front; an unexpected character throws with its offset, for
   * example '#' at offset 9.
   */
  private def tokens(sql: String): Vector[Token] =
    val out = Vector.newBuilder[Token]
    var i = 0
    // Entered with `i` on the opening quote and leaves it just past the closing one; a doubled
    // quote stands for one, so 'it''s' gives it's.
    def quoted(q: Char): String =
      val b = StringBuilder()
      i += 1
      var closed = false
      while !closed do
        Scans.ensure(i < sql.length, "unterminated quoted text")
        if sql(i) == q then
          if i + 1 < sql.length && sql(i + 1) == q then { b += q; i += 2 }
          else { closed = true; i += 1 }
        else { b += sql(i); i += 1 }
      b.toString
    while i < sql.length do
      val c = sql(i)
      if c.isWhitespace then i += 1
      else if c == '\'' then out += Token.Text(quoted('\''))
      else if c == '"' then
        val name = quoted('"')
        // "" would yield an empty column name, so it is rejected here.
        Scans.ensure(name.nonEmpty, "empty quoted column name")
        out += Token.Word(name, true)
      else if c.isLetter || c == '_' then
        val start = i
        while i < sql.length && (sql(i).isLetterOrDigit || sql(i) == '_') do i += 1
        out += Token.Word(sql.substring(start, i), false)
      else if c.isDigit || (c == '-' && i + 1 < sql.length && sql(i + 1).isDigit) then
        val start = i
        i += 1
        // Letters are swallowed into the number, so 12abc becomes one Number token that `literal`
        // rejects later; a sign is kept only right after e or E, so 1e-3 stays one token.
        while i < sql.length && (sql(i).isLetterOrDigit || sql(i) == '.' ||
            ((sql(i) == '+' || sql(i) == '-') && (sql(i - 1) == 'e' || sql(i - 1) == 'E'))) do i += 1
        out += Token.Number(sql.substring(start, i))
      else
        // Two-character operators are tried first so that <= is not split into < and =.
        val two = sql.substring(i, math.min(i + 2, sql.length))
        if Set("!=", "<>", "<=", ">=")(two) then { out += Token.Symbol(two); i += 2 }
        else if "*,()=<>;".contains(c) then { out += Token.Symbol(c.toString); i += 1 }
        else throw ScanFailure(s"unexpected character '$c' at offset $i")
    // The End marker lets `peek` read one token past the last real one without an index error.
    out += Token.End
    out.result()

  private final class Parser(tokens: Vector[Token]):
    private var at = 0
    private def peek = tokens(at)
    private def describe(t: Token) = t match
      case Token.Word(w, _) => w
      case Token.Text(v) => s"'$v'"
      case Token.Number(n) => n
      case Token.Symbol(s) => s
      case Token.End => "end of text"
    private def keyword(k: String): Boolean = peek match
      // Only unquoted words match, so "WHERE" in double quotes stays a column name.
      case Token.Word(w, false) if w.equalsIgnoreCase(k) => at += 1; true
      case _ => false
    private def symbol(s: String): Boolean = peek match
      case Token.Symbol(`s`) => at += 1; true
      case _ => false
    private def expectKeyword(k: String): Unit = Scans.ensure(keyword(k), s"expected $k near ${describe(peek)}")
    private def expectSymbol(s: String): Unit = Scans.ensure(symbol(s), s"expected $s near ${describe(peek)}")

    /**
     * Clauses are accepted only in the order SELECT, columns, WHERE, LIMIT, then an optional
     * semicolon; anything after them fails the End check.
     */
    def query(): Scan =
      expectKeyword("SELECT")
      val columns = if symbol("*") then None else
        var names = Vector(column())
        while symbol(",") do names :+= column()
        Some(names)
      val predicate = if keyword("WHERE") then Some(or(0)) else None
      val limit = if keyword("LIMIT") then
        peek match
          // Digits only, and they must fit a Long: -1 and 99999999999999999999 both fail.
          case Token.Number(n) if n.forall(_.isDigit) && n.toLongOption.isDefined => at += 1; Some(n.toLong)
          case t => throw ScanFailure(s"LIMIT requires a non-negative integer near ${describe(t)}")
      else None
      symbol(";")
      Scans.ensure(peek == Token.End, s"unexpected ${describe(peek)}")
      Scan(predicate, columns, limit)

    private def column(): String = peek match
      // An unquoted keyword cannot be a column, so SELECT limit fails while SELECT "limit" works.
      case Token.Word(w, quoted) if quoted || !Keywords(w.toUpperCase) => at += 1; w
      case t => throw ScanFailure(s"expected column name near ${describe(t)}")

    /**
     * A single part is returned as is, so a = 1 yields a comparison rather than an and with one
     * child.
     */
    private def combine(op: String, parts: Vector[Predicate]) =
      if parts.size == 1 then parts.head else Predicate(op, "", Vector.empty, parts)

    /**
     * Example: a = 1 OR b = 2 AND c = 3 parses as or(a = 1, and(b = 2, c = 3)).
     */
    private def or(depth: Int): Predicate =
      var parts = Vector(and(depth))
      while keyword("OR") do parts :+= and(depth)
      combine("or", parts)

    private def and(depth: Int): Predicate =
      var parts = Vector(not(depth))
      while keyword("AND") do parts :+= not(depth)
      combine("and", parts)

    private def not(depth: Int): Predicate =
      // Depth grows by one for each NOT and each parenthesis, so nesting beyond 32 levels is
      // refused before the stack grows further.
      Scans.ensure(depth <= 32, "predicate is too complex")
      if keyword("NOT") then negate(not(depth + 1)) else primary(depth)

    private def negate(p: Predicate) = Predicate("not", "", Vector.empty, Vector(p))

    private def primary(depth: Int): Predicate =
      if symbol("(") then
        val p = or(depth + 1)
        expectSymbol(")")
        p
      else
        val name = column()
        // IS NOT NULL becomes not(is_null(column)).
        if keyword("IS") then
          val negated = keyword("NOT")
          expectKeyword("NULL")
          val p = Predicate("is_null", name, Vector.empty, Vector.empty)
          if negated then negate(p) else p
        else if keyword("NOT") then
          expectKeyword("IN")
          negate(in(name))
        else if keyword("IN") then in(name)
        else
          // != and <> both map to ne; the column is always on the left and one literal on the
          // right.
          val op = peek match
            case Token.Symbol("=") => "eq"
            case Token.Symbol("!=" | "<>") => "ne"
            case Token.Symbol("<") => "lt"
            case Token.Symbol("<=") => "le"
            case Token.Symbol(">") => "gt"
            case Token.Symbol(">=") => "ge"
            case t => throw ScanFailure(s"expected comparison near ${describe(t)}")
          at += 1
          Predicate(op, name, Vector(literal()), Vector.empty)

    private def in(name: String): Predicate =
      expectSymbol("(")
      var values = Vector(literal())
      while symbol(",") do values :+= literal()
      expectSymbol(")")
      Predicate("in", name, values, Vector.empty)

    /**
     * The token is consumed before it is checked; a failing token throws anyway.
     */
    private def literal(): Literal =
      val t = peek
      at += 1
      t match
        case Token.Text(v) => Literal("string", v)
        // A number is int64 when it fits a Long; otherwise it must match the decimal pattern and
        // becomes float64, so 3.5 and 1e3 are float64 while 12abc is rejected.
        case Token.Number(n) if n.toLongOption.isDefined => Literal("int64", n)
        case Token.Number(n) if n.matches("-?[0-9]+(\\.[0-9]+)?([eE][+-]?[0-9]+)?") => Literal("float64", n)
        // Booleans are stored lower-case, the form the bool comparator in Scans accepts.
        case Token.Word(w, false) if w.equalsIgnoreCase("TRUE") || w.equalsIgnoreCase("FALSE") => Literal("bool", w.toLowerCase)
        case other => throw ScanFailure(s"expected literal near ${describe(other)}")
