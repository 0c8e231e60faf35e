public final class Cell
{
    public int tileCol;
    public int tileRow;
    public byte kind;
    public byte state;
    public byte owner = -1;
    public int targetIndex = -1;
}
