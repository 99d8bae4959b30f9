// macros.asm - a user macro (countdown.mac) and an in-line macro
         SETENV "RISCV", "RV64I", "LP64"
#MACRO
//MACRO SWAP a{integer}, b{integer}
\         XOR   #a, #a, #b
\         XOR   #b, #a, #b
\         XOR   #a, #a, #b
#END
CODE     SECTION TYPE=1, ATTR=6, ALIGN=4, NAME=".text"
START    COUNTDOWN 10, 3, @"first loop"
         COUNTDOWN 11, 8, STEP=2
         SWAP  10, 11
         JALR  0, 0[1]               // return
         END
