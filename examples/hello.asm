// hello.asm - a first DVASM program (RV64I with the M and C options)
         SETENV "RISCV", "RV64I:M,C", "LP64"
CODE     SECTION TYPE=1, ATTR=6, ALIGN=4, NAME=".text"
START    ADDI  10, 5[0]              // a0 = 5
         ADD   11, 10, 10            // a1 = a0 + a0
         MUL   12, 11, 10            // a2 = a1 * a0
         JALR  0, 0[1]               // return
         END
