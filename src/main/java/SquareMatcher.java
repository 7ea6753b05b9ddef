//class defines object which searches the opening book data
//for a reply that fits the current board
class SquareMatcher
{
    int size;//size of data file
    long[] entries;//entries in data file
    int[] board;//board being matched
    boolean[] used;//indicates whether square has been accounted for
    int start;//index of file entries where data begins

    //piece codes of the starting position
    static final int[] startPosition =
    {
        12,10,11,13,14,11,10,12,
        9,9,9,9,9,9,9,9,
        0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,
        1,1,1,1,1,1,1,1,
        4,2,3,5,6,3,2,4
    };

    //constructor
    SquareMatcher(int size,long[] entries)
    {
        board = new int[64];
        used = new boolean[64];
        start = 0;
        this.size = size;
        this.entries = entries;
        // start becomes the first entry with bit 31 set, or size if none has it.
        while (start < this.size)
        {
            if ((entries[start]>>31&1) != 0)
                break;
            ++start;
        }
    }

    //test whether indicated pair of squares fits the board
    //and update used[] array
    boolean matchPair(long a)
    {
        // An entry packs a square in bits 0-5, a second square in bits 6-11 and a piece code from
        // bit 12 up.
        int n1 = (int)(a&63);
        int n2 = (int)((a>>6)&63);
        // The first square must hold the given piece code and the second must be empty, unless
        // either was already claimed by a later pair in the chain.
        if (used[n1] || board[n1]==(int)(a>>12))
        {
            if (used[n2] || board[n2]==0)
            {
                used[n1] = used[n2] = true;
                return true;
            }
        }
        return false;
    }

    //recursively check the chain of entries from the given offset
    //back to the starting position
    boolean matchRest(long a)
    {
        // 65535 marks the end of a chain; every square not touched by the chain must still hold
        // its starting piece.
        if (a == 65535L)
        {
            for (int n=0; n<64; n++)
                if (!used[n] && board[n]!=startPosition[n])
                    return false;
            return true;
        }
        else
        {
            // used[] is saved and restored, so a failed or finished branch leaves the caller's
            // marks unchanged.
            boolean[] u1 = new boolean[64];
            boolean res;
            int n;
            for (n=0; n<64; ++n)
                u1[n] = used[n];
            // The upper bits of an entry hold a pair and the low 16 bits hold the index of its
            // predecessor.
            if (matchPair(entries[(int)a]>>16) && matchRest(entries[(int)a]&65535))
                res = true;
            else
                res = false;
            for (n=0; n<64; ++n)
                used[n] = u1[n];
            return res;
        }
    }

    long findMatch(long a)
    {
        if (matchPair(a))
        {
            // The loop stops once entries[n]>>16 exceeds a, so entries are expected in ascending
            // order of their upper bits.
            for (int n=0; n<size && (entries[n]>>16) <= a; ++n)
              if ((entries[n]>>16) == a && matchRest(entries[n]&65535))
                return n;
        }
        return 65535L;
    }

    //pick a book entry following the given move on the given board
    long solve(long move,int[] position)
    {
        int n;
        for (n=0; n<64; ++n)
        {
            board[n] = position[n];
            used[n] = false;
        }
        long p = findMatch(move);
        // A move of 65535 asks for an opening reply, found by scanning for entries whose
        // predecessor field is also 65535.
        if (p != 65535L || move == 65535L)
        {
            //start the search at a random entry
            int z = (int)((
                (move!=65535L && (move&0x8000)!=0) ?
                    (System.currentTimeMillis()%start) :
                    (start + (System.currentTimeMillis()%(size-start))))%size);
            n = z;
            do
            {
                if ((entries[n]&65535) == p)
                    return entries[n]>>16;
                n = (n+1)%size;
            }while(n != z);
        }
        // Zero means no book reply was found.
        return 0;
    }
}
