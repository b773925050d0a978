package unnamed;

/**
 * state of the operator precedence parser that StoryScene.runScript drives for "if" conditions
 */
public final class ConditionParser
{
  public Game game;
  public String expression;
  public int position;
  public int end;
  public IntStack operands = new IntStack(32);
  public IntStack operators = new IntStack(32);

  /** the operators; rows and columns of the table follow this order */
  public String operatorChars = "!&|<=>()#";

  /**
   * row: operator on the stack, column: incoming character; '<' shift, '=' pop the matching
   * bracket, '>' reduce, 'E' syntax error. '!' binds tightest, then '<' '=' '>', then '&', then '|'.
   */
  public char[][] precedence =
  {
    "<>>>>><>>".toCharArray(),   // !
    "<>><<<<>>".toCharArray(),   // &
    "<<><<<<>>".toCharArray(),   // |
    "<>>>>><>>".toCharArray(),   // <
    "<>>>>><>>".toCharArray(),   // =
    "<>>>>><>>".toCharArray(),   // >
    "<<<<<<<=E".toCharArray(),   // (
    "EEEEEEEEE".toCharArray(),   // )
    "<<<<<<<E=".toCharArray(),   // #
  };

  public ConditionParser(Game game)
  {
    this.game = game;
  }
}
