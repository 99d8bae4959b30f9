// hello.asm - a first DVASM program (RV64I with the M and C options)
         SETENV "RISCV", "RV64I:M,C", "LP64"
         EXPORT START, TYPE=2, NAME="start"
         EXTERNAL PUTS, NAME="puts"
#MACRO
//MACRO SWAP a{integer}, b{integer}
\         XOR   #a, #a, #b
\         XOR   #b, #a, #b
\         XOR   #a, #a, #b
#END
CODE     SECTION TYPE=1, ATTR=6, ALIGN=4, NAME=".text"
START    ADDI  10, 5[0]              // a0 = 5
         ADD   11, 10, 10            // a1 = a0 + a0
         MUL   12, 11, 10            // a2 = a1 * a0
         SWAP  11, 12                // in-line macro
         COUNTDOWN 13, 3             // user macro in countdown.mac
         LUI   10, TEXT@_HI20        // a0 = address of TEXT
         ADDI  10, TEXT@_LO12_I[10]
         C.SUSPEND                   // a @_CALL pair is written uncompressed (8 bytes)
         AUIPC 1, PUTS@_CALL         // call puts
         JALR  1, 0[1]
         C.RESUME
         JALR  0, 0[1]               // return
DATA     SECTION TYPE=1, ATTR=3, NAME=".data"
TEXT     DB    "Hello, world", 10, 0
COUNT    DW    TEXT.$LENGTH
         END
