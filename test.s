@ test.elf for RunProgram, linked at 0x300000 (see README.md). It uses only MOV Rd,#imm and
@ B/BL, the instructions that the stand-in core in stubs/ executes.
	.text
	.global _start
_start:				@ entry point, before main
	mov	r1, #0		@ R1 is 0 when stopped at main
	b	main
	.org	0x80
main:				@ 0x300080: software breakpoint
	mov	r0, #0		@ one single step lands at 0x300084
	bl	exit
	.org	0x1C8
exit:				@ 0x3001C8: hardware breakpoint
	b	exit
	.org	0x210
variable:			@ 0x300210
	.word	0
