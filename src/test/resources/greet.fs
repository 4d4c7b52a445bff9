.( Hello, ) next-arg TYPE
